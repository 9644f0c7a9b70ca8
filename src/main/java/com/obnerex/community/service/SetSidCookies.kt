/*
 * Writes session cookies into the WebView cookie store for the community URL, for its bare host,
 * and for navigation menu targets on the same domain. setSidCookies is the entry point: it gathers
 * cookie descriptions from the two builder functions, removes duplicates, writes each one,
 * flushes, then waits briefly. The builders only return lists and never touch the cookie store.
 */
package com.obnerex.community.service

import android.webkit.CookieManager
import com.mobilecommunities.facade.extensions.isLWR
import com.mobilecommunities.facade.extensions.isPlayground
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.navigation.getParsedNativeNavigationJson
import com.obnerex.community.uri.domain
import com.obnerex.community.uri.toURI
import kotlinx.coroutines.delay

/**
 * Returns false when the token or URL is missing or nothing was built. Otherwise it returns true
 * only if every distinct cookie was set.
 */
suspend fun setSidCookies(
    userAccount: ReducedUserAccount,
    logger: Logger = GlobalServices.logger,
    cookieManager: CookieManager = CookieManager.getInstance(),
): Boolean {
    if (userAccount.authToken == null) {
        logger.i("Not setting sid cookies: auth token is null.")
        return false
    }
    if (userAccount.communityUrl == null) {
        logger.i("Not setting sid cookies: communityUrl is null.")
        return false
    }

    logger.i("About to set sid cookies.")

    // Menu items that share the community domain can produce the same url/key/value as the
    // community URL itself, which is why distinct is applied below.
    val results = mutableListOf<SetCookie>().apply {
        addAll(setSidCookiesForUri(userAccount, userAccount.communityUrl))
        addAll(addCookiesForNaviItems(userAccount))
    }

    if (results.isEmpty()) {
        logger.i("Not setting sid cookies: there are no cookies to set.")
        return false
    }

    // map is eager, so every cookie is attempted and logged even after an earlier failure; only
    // then does all combine the results.
    val allSuccess = results.distinct().map { cookie ->
        cookieManager.awaitSetCookie(
            cookie.url,
            "${cookie.key}=${cookie.value}"
        ).also {
            logger.i("${if (it) "Set" else "Failed to set"} cookie ${cookie.key} for ${cookie.url}")
        }
    }.all { it }

    cookieManager.flush()

    // Short pause after flushing the cookies
    delay(20)

    return allSuccess
}

/**
 * Adds cookies for each menu item whose target domain matches the community domain, so navigating
 * to those pages carries the session.
 */
fun addCookiesForNaviItems(userAccount: ReducedUserAccount): List<SetCookie> = mutableListOf<SetCookie>().apply {
    userAccount.communityUrl?.let { communityUrl ->
        getParsedNativeNavigationJson()?.menuItems?.forEach { menuItem ->
            menuItem.targetUrl.domain()?.also { otherUrlInNaviDomain ->
                try {
                    // If toURI throws, the error is logged and only this menu item is skipped.
                    if (otherUrlInNaviDomain == communityUrl.toURI().domain()) {
                        addAll(setSidCookiesForUri(userAccount, menuItem.targetUrl.toString()))
                    }
                } catch (t: Throwable) {
                    GlobalServices.logger.i("Error adding a cookie")
                }
            }
        }
    }
}

fun setSidCookiesForUri(
    userAccount: ReducedUserAccount,
    url: String,
): List<SetCookie> = mutableListOf<SetCookie>().apply {
    // Inside this block, this is the token, which becomes the value of the cookie named by
    // sidCookieName.
    userAccount.authToken?.apply {
        userAccount.additionalOauthValues["sidCookieName"]?.also { sidCookieName ->
            add(SetCookie(url, sidCookieName, this))
            userAccount.host?.also { host ->
                add(SetCookie(host, sidCookieName, this))
            }
        }
        userAccount.additionalOauthValues["cookie-clientSrc"]?.also { src ->
            add(SetCookie(url, "clientSrc", src))
            userAccount.host?.also { host ->
                add(SetCookie(host, "clientSrc", src))
            }
        }
        userAccount.additionalOauthValues["cookie-sid_Client"]?.also { sid ->
            add(SetCookie(url, "sid_Client", sid))
            userAccount.host?.also { host ->
                add(SetCookie(host, "sid_Client", sid))
            }
        }
        // This marker cookie depends only on the facade mode, not on additionalOauthValues.
        if (GlobalServices.facade.isPlayground || GlobalServices.facade.isLWR) {
            add(SetCookie(url, "__Secure-has-sid", "1"))
            userAccount.host?.also { host ->
                add(SetCookie(host, "__Secure-has-sid", "1"))
            }
        }
    }
}
