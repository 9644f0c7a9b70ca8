/*
 * Outcome of locating a record's file: a URL with optional MIME type and name, unsupported, or an
 * error message.
 */
package com.obnerex.community.downloads

import java.net.URI

sealed class FindDownloadableResult {
    data class Downloadable(val url: URI, val mimeType: String?, val fileName: String?) : FindDownloadableResult()
    data object Unsupported : FindDownloadableResult()
    data class Error(val message: String?) : FindDownloadableResult()
}
