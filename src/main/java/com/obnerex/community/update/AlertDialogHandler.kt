/*
 * Shows an alert dialog from DialogData; each button takes an optional click callback, and the
 * neutral one defaults to none.
 */
package com.obnerex.community.update

import android.content.Context
import android.content.DialogInterface

interface AlertDialogHandler {
    fun show(
        context: Context,
        dialogData: DialogData,
        positiveButtonClick: ((DialogInterface, Int) -> Unit)?,
        negativeButtonClick: ((DialogInterface, Int) -> Unit)?,
        neutralButtonClick: ((DialogInterface, Int) -> Unit)? = null
    )
}
