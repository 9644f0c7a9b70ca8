/*
 * Decides whether the post-notifications disclosure is offered, based on the
 * DISABLE_POST_NOTIFICATION connected app setting. For a logged-in user the settings are fetched
 * over the network through the user's rest client. When the fetch throws or returns nothing, the
 * cached admin settings for the user's account are used instead. A guest is never treated as
 * disabled. The key is matched case-insensitively and its value parsed as a boolean, and
 * getDisclosureInfo returns an empty list when that value is true.
 */
package com.obnerex.community.permissions

import android.content.Context
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.obnerex.community.sdk.CaselessMapSearch
import com.salesforce.androidsdk.accounts.UserAccount
import java.util.EnumSet

/**
 *
 * Central object that contains the determination to show post notification permissions or not
 *
 */
class PostNotificationConnectedAppSetting {

    private fun isPostNotificationDisabledInConnectedSettings(): String? {
        return when (GlobalServices.userManager.user) {
            is User.Guest -> null
            is User.LoggedIn -> CaselessMapSearch(getConnectedSettings()).search(DISABLE_POST_NOTIFICATION)
        }
    }

    private fun getConnectedSettings(): Map<String, String> {
        val user = GlobalServices.userManager.user
        if (user is User.LoggedIn) {
            try {
                val settings = GlobalServices.connectedAppSettings
                    .retrieveNetworkSettings(GlobalServices.userManager.restClient)
                // An empty network result is handled like a failure and falls through to the
                // cached prefs.
                if (settings.isNotEmpty()) {
                    return settings
                }
            } catch (e: Throwable) {
                GlobalServices.logger.i("Issue retrieving settings defaulting to cached values")
            }
        }
        // Falls back to the cached admin settings
        return GlobalServices.sdkManager.adminSettingsManager.getPrefs(UserAccount(user.bundle))
    }

    /**
     * A guest, a missing key or any value other than a case-insensitive "true" gives false. For
     * example, "TRUE" gives true and "yes" gives false.
     */
    fun postNotificationDisabled() = isPostNotificationDisabledInConnectedSettings()?.toBoolean() ?: false

    fun getDisclosureInfo(context: Context, permission: Permission): List<DisclosureInfo> {
        // Errors while reading the setting are logged and swallowed, so the disclosure is still
        // returned in that case.
        try {
            if (postNotificationDisabled()) {
                GlobalServices.logger.i("Returning empty list as post notifications are disabled")
                return emptyList()
            }
        } catch (e: Throwable) {
            GlobalServices.logger.i("Connected app settings error")
        }
        return listOf(
            DisclosureInfoImpl(
                permission,
                EnumSet.of(DisclosureSource.MSDK),
                R.string.pd_post_notifications_header,
                listOf(context.getString(R.string.pd_post_notifications_usage_default)),
                R.drawable.baseline_notifications_64
            )
        )
    }

    companion object {
        const val DISABLE_POST_NOTIFICATION = "DISABLE_POST_NOTIFICATION"
    }
}
