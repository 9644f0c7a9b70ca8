package com.obnerex.community.sdk

import com.salesforce.androidsdk.app.SalesforceSDKManager

/** The current account's admin setting [key], or null without an account or setting. */
fun getPref(key: String): String? = with(SalesforceSDKManager.getInstance()) {
    userAccountManager.currentUser?.let { adminSettingsManager.getPrefs(it)[key] }
}

/** Looks keys up in [map] ignoring their case. */
class CaselessMapSearch(private val map: Map<String, String>) {
    fun search(key: String): String? = map.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
}
