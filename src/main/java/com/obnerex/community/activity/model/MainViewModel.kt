/*
 * Backs the web view activity with biometrics v2 enrollment state and with answers to the
 * post-notifications permission. Enrollment goes through a repository over the global data store.
 * A toast or a dialog from one alert handler gives the notification answers.
 */
package com.obnerex.community.activity.model

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.update.AlertDialogHandlerImpl
import com.obnerex.community.update.DialogData
import kotlinx.coroutines.flow.first

/** State and user-facing answers of the web view activity. */
class MainViewModel(private val activity: CommunitiesWebviewActivity) {
    private val repository = BiometricsV2Repository(GlobalServices.globalData)
    private val dialogs = AlertDialogHandlerImpl()

    /**
     * Takes only the first value of the repository flow, so the answer reflects the stored state
     * at the moment of the call.
     */
    suspend fun shouldShowBiometricsV2EnrollmentDialog(): Boolean = repository.shouldShowEnrollmentDialog().first()

    fun persistBiometricsV2Enrollment(enroll: Boolean) {
        // Launched on the global background scope and returns before the write finishes, so a read
        // right after may still see the old state.
        GlobalServices.globalLaunch { repository.persistBiometricsV2Enrollment(enroll) }
    }

    suspend fun incrementBiometricsV2EnrollmentCounter() = repository.incrementEnrollmentDialogCounter()

    fun showPostNotificationsGrantedUi() {
        Toast.makeText(activity, R.string.post_notifications_granted, Toast.LENGTH_SHORT).show()
    }

    /**
     * An earlier grant is answered with the same toast as a fresh one.
     */
    fun alreadyGrantedPostNotifications() = showPostNotificationsGrantedUi()

    fun enableMarketingCloudPush() = GlobalServices.marketingCloudManager.enablePush()

    /** Explains why notifications help, then asks again. */
    fun showPostNotificationsRationale() = dialogs.show(
        activity,
        DialogData(
            activity.getString(R.string.push_notification_permission),
            activity.getString(R.string.pd_post_notifications_usage_default),
            activity.getString(R.string.post_notifications_allow),
            activity.getString(R.string.dismissible_redirect_to_app_settings_cancel)
        ),
        { _, _ ->
            with(activity.postNotificationsPermission) {
                // Repeats the system request with the permission's own names and code, so the
                // result comes back through the activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, name().toTypedArray(), code())
            }
        },
        null
    )

    /** Notifications stay off until the user turns them on in the app's settings. */
    fun showPostNotificationsDeniedUi() {
        // The positive button opens this app's system details page, addressed by a package URI
        // built from its own package name.
        dialogs.show(
            activity,
            DialogData(
                activity.getString(R.string.dismissible_redirect_to_app_settings_title),
                activity.getString(R.string.dismissible_redirect_to_app_settings_content),
                activity.getString(R.string.dismissible_redirect_to_app_settings_open_settings),
                activity.getString(R.string.dismissible_redirect_to_app_settings_cancel)
            ),
            { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            },
            null
        )
    }
}
