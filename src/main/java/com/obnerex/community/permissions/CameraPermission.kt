/*
 * Describes the camera runtime permission and relays its outcome to the file chooser of the web
 * view that is currently on screen. A real request result and a skip are both delivered the same
 * way. Each launches on AppScope, looks up the current navigation fragment and passes a request
 * code and result array to that fragment's file chooser manager. The disclosure text comes from
 * the facade's CAMERA user permission entry, passed through provideAlternativeIfEmpty with a
 * default string.
 */
package com.obnerex.community.permissions

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.provideAlternativeIfEmpty
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.obnerex.community.scopes.AppScope
import com.salesforce.mysalesforce.facade.api.UserPermissionCompat
import com.salesforce.mysalesforce.facade.api.UserPermissionTypeCompat
import java.util.EnumSet
import kotlinx.coroutines.launch

class CameraPermission(private val nativeNavigationManager: NativeNavigationManager?) : BaseStandardPermission() {

    override val displayName = R.string.camera_permission

    override fun name() = listOf(CAMERA)

    override fun onResult(requestCode: Int, grantResults: IntArray, activity: Activity) {
        super.onResult(requestCode, grantResults, activity)

        AppScope.launch {
            // When there is no navigation manager or it has no current screen, every later step in
            // the chain is skipped.
            val webView = nativeNavigationManager?.current() as CommunityWebViewFragment?
            webView
                ?.engine
                ?.webChromeClient
                ?.fileChooserManager
                ?.handlePermissionsResult(requestCode, grantResults)
        }
    }

    override fun code() = 615432

    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = listOf(
        DisclosureInfoImpl(
            this,
            EnumSet.of(DisclosureSource.NIMBUS),
            R.string.pd_camera_header,
            listOf(
                facadeType()
                    ?.description
                    ?.provideAlternativeIfEmpty(R.string.pd_camera_usage_default)
            ),
            R.drawable.baseline_photo_camera_64,
        )
    )

    override fun facadeType(): UserPermissionCompat? =
        GlobalServices.facade.userPermissions.firstOrNull { it.type == UserPermissionTypeCompat.CAMERA }

    override fun onShouldShowRequestPermissionRationale() {
        // no-op
    }

    override fun skipPermission(activity: FragmentActivity) {
        super.skipPermission(activity)

        AppScope.launch {
            val webView = nativeNavigationManager?.current() as CommunityWebViewFragment?
            val requestCode = code()
            // A skip is reported to the file chooser as a single granted result, under this
            // permission's own request code, the same code a real result would carry.
            val results = intArrayOf(PackageManager.PERMISSION_GRANTED)
            webView?.engine?.webChromeClient?.fileChooserManager?.handlePermissionsResult(requestCode, results)
        }
    }
}
