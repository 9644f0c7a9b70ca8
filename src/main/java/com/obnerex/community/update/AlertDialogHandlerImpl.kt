/*
 * Builds and immediately shows an AppCompat alert dialog from a DialogData description, adding
 * only the buttons whose labels are present and sending each button press to the matching optional
 * callback.
 */
package com.obnerex.community.update

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class AlertDialogHandlerImpl : AlertDialogHandler {
    override fun show(
        context: Context,
        dialogData: DialogData,
        positiveButtonClick: ((DialogInterface, Int) -> Unit)?,
        negativeButtonClick: ((DialogInterface, Int) -> Unit)?,
        neutralButtonClick: ((DialogInterface, Int) -> Unit)?
    ) {
        val builder = AlertDialog.Builder(context).apply {
            setTitle(dialogData.title)
            setMessage(dialogData.body)

            // A null label leaves this button out; a label with a null callback still shows a
            // button that just dismisses the dialog.
            dialogData.positiveButton?.let {
                setPositiveButton(it) { dialog, which -> positiveButtonClick?.invoke(dialog, which) }
            }

            dialogData.negativeButton?.let {
                setNegativeButton(it) { dialog, which -> negativeButtonClick?.invoke(dialog, which) }
            }

            dialogData.neutralButton?.let {
                setNeutralButton(it) { dialog, which -> neutralButtonClick?.invoke(dialog, which) }
            }

            // When false, back presses and outside taps do not close the dialog.
            setCancelable(dialogData.isCancellable)
        }

        builder.show()
    }
}
