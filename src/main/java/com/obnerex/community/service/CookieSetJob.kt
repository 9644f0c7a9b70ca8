package com.obnerex.community.service

import com.obnerex.community.scopes.BackgroundScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Sets the session cookies once per account, keyed by the account's file name suffix; later
 * callers for the same account get the first result.
 */
internal class CookieSetJob(private val userManager: CommunityUserManager) {
    private val jobs = mutableMapOf<String, Deferred<Boolean>>()

    suspend fun get(key: String): Boolean =
        synchronized(jobs) { jobs.getOrPut(key) { BackgroundScope.async { userManager.setCookies() } } }.await()
}
