/*
 * Starts file downloads through the system DownloadManager and reports their state through two
 * replaying shared flows. The id-based enqueue checks login, resolves the file through
 * downloadRequestProcessor and adds a bearer header taken from authKey. The URL-based enqueue
 * downloads the given URL directly and guesses the file name. Both register a download-complete
 * receiver before enqueueing, and that receiver sets hasDownloadStarted back to false when a
 * completion broadcast arrives. Each attempt is recorded through the delegated markerScope as a
 * FileDownload mark or error, and receiverRegistered keeps registering and unregistering paired.
 */
package com.obnerex.community.downloads

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.URLUtil

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.uri.getAndroidUri

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

class CommunityNativeDownloadManager(
    private val context: Context,
    private val authKey: SharedFlow<String>,
    private val isLoggedIn: SharedFlow<Boolean>,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val downloadRequestProcessor: DownloadRequestProcessor
) : NativeDownloadManager, MarkerScope<GlobalMarker> by markerScope {

    /**
     * With replay 1 and DROP_OLDEST, emit never suspends and a late collector sees only the newest
     * value: true after an enqueue, false after a failure or a completion broadcast.
     */
    override val hasDownloadStarted: MutableSharedFlow<Boolean> =
        MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Becomes true only when the id-based enqueue finds the user logged out; every other outcome
     * emits false, which clears an earlier prompt.
     */
    override val shouldPromptForLogin: MutableSharedFlow<Boolean> =
        MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private val onCompleteBroadcastReceiver = DownloadCompleteBroadcastReceiver()
    /**
     * Guards both register and unregister so each is a no-op when repeated, because unregistering
     * a receiver that is not registered throws on Android.
     */
    private var receiverRegistered = false

    init {
        // Registered on the application context when the manager is built.
        registerReceiverForDownloadComplete()
    }

    override suspend fun enqueue(
        id: SfdcId?,
        fieldType: String?
    ): Boolean {
        // Suspends until isLoggedIn has emitted at least one value, so enqueue waits here if
        // nothing has been emitted yet.
        val isUserLoggedIn = isLoggedIn.first()
        if (!isUserLoggedIn) {
            hasDownloadStarted.emit(false)
            shouldPromptForLogin.emit(true)
            return false
        }

        // The sealed result picks the branch: Downloadable starts a download, while Unsupported
        // and Error both fail.
        val result = downloadRequestProcessor.findFile(id, fieldType)
        when (result) {
            is FindDownloadableResult.Downloadable -> {
                val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val request = DownloadManager.Request(result.url.getAndroidUri())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
                    )
                    .setMimeType(result.mimeType)
                    .setTitle(result.fileName)
                // Also suspends until authKey has a value; the key is read after the request is
                // built and is sent as "Bearer <key>".
                val key = authKey.first()
                // Registers again because an earlier failed attempt may have unregistered the
                // receiver.
                registerReceiverForDownloadComplete()
                dm.enqueue(request.addRequestHeader("Authorization", "Bearer $key"))
                shouldPromptForLogin.emit(false)
                hasDownloadStarted.emit(true)
                mark(GlobalMarker.FileDownload)
                return true
            }
            is FindDownloadableResult.Unsupported,
            is FindDownloadableResult.Error -> {
                markError(
                    GlobalMarker.FileDownload,
                    {
                        // The result's toString is logged so the error mark shows which failure
                        // case occurred.
                        attributes(JSONObject().put("error", result.toString()))
                    }
                )
                shouldPromptForLogin.emit(false)
                hasDownloadStarted.emit(false)
                // The failure path also stops listening for download-complete broadcasts, until
                // the next download is enqueued.
                unregisterReceiverForDownloadComplete()
                return false
            }
        }
    }

    /**
     * Unlike the id-based overload, this one does no login check and adds no Authorization header;
     * userAgent and contentLength are ignored.
     */
    override suspend fun enqueue(
        url: String?,
        @Suppress("UNUSED_PARAMETER") userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        @Suppress("UNUSED_PARAMETER") contentLength: Long?
    ): Boolean {
        url?.let {
            registerReceiverForDownloadComplete()
            with(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager) {
                // Inside with, this call resolves to DownloadManager.enqueue, and the returned
                // download id is discarded.
                enqueue(
                    DownloadManager.Request(Uri.parse(url))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setAllowedNetworkTypes(
                            DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
                        )
                        .setMimeType(mimetype)
                        .setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                )
            }
            shouldPromptForLogin.emit(false)
            hasDownloadStarted.emit(true)
            mark(GlobalMarker.FileDownload)
            return true
        } ?: run {
            hasDownloadStarted.emit(false)
            shouldPromptForLogin.emit(false)
            markError(
                GlobalMarker.FileDownload,
                {
                    attributes(JSONObject().put("error", "Download url is null"))
                }
            )
            return false
        }
    }

    private fun registerReceiverForDownloadComplete() {
        if (receiverRegistered) return
        // The application context is used so the registration does not depend on the context the
        // manager was given.
        context.applicationContext.registerReceiver(
            onCompleteBroadcastReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        receiverRegistered = true
    }

    private fun unregisterReceiverForDownloadComplete() {
        if (!receiverRegistered) return
        context.applicationContext.unregisterReceiver(onCompleteBroadcastReceiver)
        receiverRegistered = false
    }

    // Handles finished downloads off the main thread.
    inner class DownloadCompleteBroadcastReceiver : BroadcastReceiver() {
        /**
         * The intent is ignored, so no download id is checked, and any completion broadcast
         * received resets hasDownloadStarted.
         */
        override fun onReceive(
            context: Context?,
            @Suppress("UNUSED_PARAMETER") intent: Intent?
        ) {
            // onReceive cannot suspend, so the emit is launched in BackgroundScope.
            BackgroundScope.launch {
                this@CommunityNativeDownloadManager.hasDownloadStarted.emit(false)
            }
        }
    }
}
