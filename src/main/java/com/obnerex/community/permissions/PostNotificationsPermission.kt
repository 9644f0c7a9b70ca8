/*
 * Handles the POST_NOTIFICATIONS runtime permission by turning each outcome into a MainViewModel
 * call. A grant shows the just-granted UI when a dialog was involved and the already-granted UI
 * otherwise, then enables Marketing Cloud push. A denial shows the denied UI unless the connected
 * app setting disables post notifications. A skip always shows the denied UI. Disclosure entries
 * come from PostNotificationConnectedAppSetting, and requestPermission asks the prominent
 * disclosure manager to show this permission's disclosure.
 */
package com.obnerex.community.permissions

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.salesforce.mysalesforce.facade.api.UserPermissionCompat
import kotlinx.coroutines.launch

/**
 *
 * Permission specifically for API 33 (Tiramisu)
 */
class PostNotificationsPermission(private val viewModel: MainViewModel) : BaseStandardPermission(), RequestablePermission {

    override val displayName = R.string.push_notification_permission

    private val connectedSetting = PostNotificationConnectedAppSetting()

    override fun name() = listOf(POST_NOTIFICATIONS)

    override fun code() = 50000

    /**
     * Returns null, unlike the camera and contacts permissions, which search the facade's user
     * permissions.
     */
    override fun facadeType(): UserPermissionCompat? {
        return null
    }

    override fun onAllPermissionsGranted(isDialog: Boolean) {
        super.onAllPermissionsGranted(isDialog)
        if (isDialog) {
            GlobalServices.logger.i("$POST_NOTIFICATIONS granted. Push notifications should be visible.")
            viewModel.showPostNotificationsGrantedUi()
        } else {
            viewModel.alreadyGrantedPostNotifications()
            GlobalServices.logger.i("$POST_NOTIFICATIONS is already granted.")
        }

        // Runs after both branches, so push is enabled on a fresh grant and also when the
        // permission was already held.
        viewModel.enableMarketingCloudPush()
    }

    override fun onShouldShowRequestPermissionRationale() {
        GlobalServices.logger.i("Rationale for $POST_NOTIFICATIONS should be shown.")
        viewModel.showPostNotificationsRationale()
    }

    /**
     *
     * Shows the denied UI unless post notifications are disabled through connected settings
     */
    override fun onPermissionDenied(isDialog: Boolean, activity: Activity) {
        // For a logged-in user, reading the setting may fetch the connected app settings over the
        // network.
        if (connectedSetting.postNotificationDisabled().not()) {
            super.onPermissionDenied(isDialog, activity)
            GlobalServices.logger.i(
                "$POST_NOTIFICATIONS denied. Push notifications will not" +
                        " be visible. The user will need to manually enable notifications in app info."
            )
            viewModel.showPostNotificationsDeniedUi()
        } else {
            GlobalServices.logger.i(
                "Post notifications are disabled through connected settings"
            )
        }
    }

    override fun skipPermission(activity: FragmentActivity) {
        super.skipPermission(activity)
        viewModel.showPostNotificationsDeniedUi()
    }

    override fun buildDisclosureInfo(context: Context) = connectedSetting.getDisclosureInfo(context, this)

    override fun requestPermission(activity: Activity) {
        (activity as CommunitiesWebviewActivity).launch {
            if (GlobalServices.userManager.user !is User.Guest) return@launch
            // all() is true for an empty list, so with no Marketing Cloud push configs isDelayed
            // is true and no disclosure is shown. It becomes false as soon as one config does not
            // delay registration until the contact key is set.
            val isDelayed = GlobalServices.facade.marketingCloudPushes.all { it.delayRegistrationUntilContactKeyIsSet }
            if (isDelayed.not() && needsGrant(activity)) {
                GlobalServices.prominentDisclosureManager.showDisclosureFor(this@PostNotificationsPermission)
            }
        }
    }
}
