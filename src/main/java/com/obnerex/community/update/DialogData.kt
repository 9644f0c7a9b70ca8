package com.obnerex.community.update

/**
 * Built with the writers' names; AlertDialogHandlerImpl reads the derived ones. A null button text
 * leaves that button out.
 */
data class DialogData(
    val title: String,
    val body: String,
    val positiveButton: String?,
    val negativeButton: String?,
    val neutralButton: String? = null,
    val isCancellable: Boolean = true,
) {
    val message get() = body
    val positiveButtonText get() = positiveButton
    val negativeButtonText get() = negativeButton
    val neutralButtonText get() = neutralButton
}
