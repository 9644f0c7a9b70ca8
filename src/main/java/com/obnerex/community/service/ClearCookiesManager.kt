/*
 * Wraps the platform CookieManager's callback-based removal in suspending calls that resume once
 * removal finishes. They then flush the cookie store to disk and log whether anything was removed.
 */
package com.obnerex.community.service

import android.webkit.CookieManager
import android.webkit.ValueCallback
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Clears the web view's cookies: the session ones (on upgrade, before login) or all (on logout). */
interface ClearCookiesManager {
    suspend fun clearSessionCookies()
    suspend fun clearAllCookies()
}

class ClearCookiesManagerImpl(
    private val logger: Logger,
    private val markerScope: MarkerScope<GlobalMarker>,
) : ClearCookiesManager {

    override suspend fun clearSessionCookies() = clear("session") { removeSessionCookies(it) }

    override suspend fun clearAllCookies() = clear("all") { removeAllCookies(it) }

    private suspend fun clear(kind: String, remove: CookieManager.(ValueCallback<Boolean>) -> Unit) {
        val cookieManager = CookieManager.getInstance()
        // A null callback value counts as nothing removed; cancelling the coroutine stops the wait
        // but not the removal itself.
        val removed = suspendCancellableCoroutine<Boolean> { cont -> cookieManager.remove { cont.resume(it == true) } }
        // Flushing writes the change to storage, so the removal holds even if the process ends
        // soon after.
        cookieManager.flush()
        logger.i("Cleared $kind cookies (any removed: $removed)")
    }
}
