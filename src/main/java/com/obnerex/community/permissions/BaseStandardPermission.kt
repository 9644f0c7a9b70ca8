package com.obnerex.community.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.app.GlobalServices

abstract class BaseStandardPermission : Permission {

    override fun needsGrant(activity: FragmentActivity) =
        name().any { ContextCompat.checkSelfPermission(activity, it) != PERMISSION_GRANTED }

    override fun request(activity: FragmentActivity) {
        if (needsGrant(activity)) {
            ActivityCompat.requestPermissions(activity, name().toTypedArray(), code())
        } else {
            onAllPermissionsGranted(false)
        }
    }

    /**
     * Results under another code are ignored. A denial the system would still ask about again
     * asks for the rationale; any other denial (or a cancelled request) is reported as denied.
     */
    override fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity) {
        if (requestCode != code()) return
        when {
            grantResults.isNotEmpty() && grantResults.all { it == PERMISSION_GRANTED } -> onAllPermissionsGranted(true)
            name().any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                onShouldShowRequestPermissionRationale()
            else -> onPermissionDenied(true, activity)
        }
    }

    override fun onAllPermissionsGranted(isDialog: Boolean) {
        GlobalServices.logger.i("${name()} granted")
    }

    override fun onPermissionDenied(isDialog: Boolean, activity: Activity) {
        GlobalServices.logger.i("${name()} denied")
    }

    /** Records when the user last chose "ask me later" for this permission. */
    override fun skipPermission(activity: FragmentActivity) {
        activity.getSharedPreferences(SKIPPED_PREFS, Context.MODE_PRIVATE).edit()
            .putLong(name().joinToString(), System.currentTimeMillis()).apply()
    }

    companion object {
        const val SKIPPED_PREFS = "skipped_permissions"
    }
}
