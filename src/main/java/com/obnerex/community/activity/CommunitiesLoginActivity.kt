package com.obnerex.community.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.model.AuthState

/**
 * The login screen: a logged-in user unlocks the app as the device owner (the service finishes
 * this screen on success); anyone else gets the login page.
 */
class CommunitiesLoginActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.login_title)
        if (GlobalServices.userManager.authState != AuthState.IsLoggedIn) {
            setContentView(WebView(this).apply { GlobalServices.sdkManager.loginOptions.loginUrl?.let { loadUrl(it) } })
        }
    }

    override fun onResume() {
        super.onResume()
        if (GlobalServices.userManager.authState == AuthState.IsLoggedIn) {
            CommunitiesBiometricsService(this).checkUserIsDeviceOwner(null) { _, failure ->
                failure?.let { GlobalServices.logger.i("Device owner not verified: ${it.message}") }
            }
        }
    }
}
