package com.obnerex.community.downloads

import com.obnerex.community.sfdcid.SfdcId
import kotlinx.coroutines.flow.SharedFlow

interface NativeDownloadManager {
    val hasDownloadStarted: SharedFlow<Boolean>
    val shouldPromptForLogin: SharedFlow<Boolean>

    /** Downloads the file held by a record; a logged-out user is asked to log in instead. */
    suspend fun enqueue(id: SfdcId?, fieldType: String?): Boolean

    /** Downloads a URL handed over by the web view's download listener. */
    suspend fun enqueue(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long?
    ): Boolean
}
