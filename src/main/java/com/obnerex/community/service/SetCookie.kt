package com.obnerex.community.service

import android.webkit.CookieManager
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

data class SetCookie(val url: String, val key: String, val value: String)

/** Sets the cookie and waits for the web view's answer: true when it was set. */
suspend fun CookieManager.awaitSetCookie(url: String, value: String): Boolean =
    suspendCancellableCoroutine { cont -> setCookie(url, value) { cont.resume(it == true) } }
