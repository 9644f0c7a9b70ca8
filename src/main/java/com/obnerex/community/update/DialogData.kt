package com.obnerex.community.update

/**
 * A null button text leaves that button out.
 */
data class DialogData(
    val title: String,
    val body: String,
    val positiveButton: String?,
    val negativeButton: String?,
    val neutralButton: String? = null,
    val isCancellable: Boolean = true,
)
