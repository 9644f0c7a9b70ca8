package com.obnerex.community.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2DialogHandlerProvider
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.model.AuthState
import com.obnerex.community.update.DialogData

/**
 * The login screen: a logged-in user unlocks the app as the device owner (the service finishes
 * this screen on success, a prompt that ends after repeated misses brings the failed-authentication
 * dialog); anyone else gets the login page.
 */
class CommunitiesLoginActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (GlobalServices.userManager.authState != AuthState.IsLoggedIn) {
            setContentView(WebView(this).apply { GlobalServices.sdkManager.loginOptions.loginUrl?.let { loadUrl(it) } })
        }
    }

    override fun onResume() {
        super.onResume()
        if (GlobalServices.userManager.authState == AuthState.IsLoggedIn) {
            val service = CommunitiesBiometricsService(this)
            service.checkUserIsDeviceOwner(null) { _, failure ->
                failure?.let { GlobalServices.logger.i("Device owner not verified: ${it.message}") }
                // after repeated misses the user may try again, cancel or (where allowed) use the passcode
                if (service.shouldShowFailedDialog()) {
                    BiometricsV2DialogHandlerProvider.getInstance(this, service).showBiometricsFailedDialog(
                        DialogData(
                            getString(R.string.biometrics_v2_failed_auth_title),
                            getString(R.string.biometrics_v2_failed_auth_description),
                            getString(R.string.biometrics_v2_failed_auth_try_again),
                            getString(R.string.biometrics_v2_cancel),
                            getString(R.string.biometrics_v2_failed_auth_use_passcode).takeIf { service.useFallback() }
                        )
                    )
                }
            }
        }
    }
}
