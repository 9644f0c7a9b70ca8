package com.obnerex.community.permissions

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.salesforce.mysalesforce.facade.api.UserPermissionCompat

/**
 * An Android permission (one or more names asked together under code()) with its disclosure.
 */
interface Permission {
    @get:StringRes
    val displayName: Int

    fun name(): List<String>

    fun code(): Int

    fun needsGrant(activity: FragmentActivity): Boolean

    fun buildDisclosureInfo(context: Context): List<DisclosureInfo?>

    fun facadeType(): UserPermissionCompat?

    /** Asks the system for the permission, or reports it granted when it already is. */
    fun request(activity: FragmentActivity)

    fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity)

    fun onAllPermissionsGranted(isDialog: Boolean)

    fun onPermissionDenied(isDialog: Boolean, activity: Activity)

    fun onShouldShowRequestPermissionRationale()

    fun skipPermission(activity: FragmentActivity)
}
