package com.obnerex.community.service

import com.salesforce.androidsdk.app.SalesforceSDKManager

/** How often (ms) the user manager checks the SDK account while session updates are collected. */
const val USER_REFRESH_TIME: Long = 1_000L

class TokenRefreshServiceImpl(private val sdkManager: SalesforceSDKManager) {
    /** Drops the current account's client, so the next lookup carries the account's current token. */
    fun refreshToken() {
        sdkManager.userAccountManager.currentUser?.let { sdkManager.clientManager.removeRestClient(it) }
    }
}
