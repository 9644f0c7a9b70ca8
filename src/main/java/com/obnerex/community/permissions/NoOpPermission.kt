/*
 * A Permission in which every member does nothing or returns an empty value: no names, code 0, no
 * facade type and no disclosures. Requests, results and skips are all ignored, so code holding one
 * can call the whole interface without checks.
 */
package com.obnerex.community.permissions

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.prominentdisclosures.DisclosureInfo

/** Stands for a permission the app does not use: never needs a grant, discloses nothing. */
class NoOpPermission : Permission {
    /**
     * 0 is never a valid resource id, so this name cannot be shown.
     */
    override val displayName = 0
    override fun name() = emptyList<String>()
    override fun code() = 0
    override fun needsGrant(activity: FragmentActivity) = false
    override fun buildDisclosureInfo(context: Context) = emptyList<DisclosureInfo>()
    override fun facadeType() = null
    override fun request(activity: FragmentActivity) = Unit
    override fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity) = Unit
    override fun onAllPermissionsGranted(isDialog: Boolean) = Unit
    override fun onPermissionDenied(isDialog: Boolean, activity: Activity) = Unit
    override fun onShouldShowRequestPermissionRationale() = Unit
    override fun skipPermission(activity: FragmentActivity) = Unit
}
