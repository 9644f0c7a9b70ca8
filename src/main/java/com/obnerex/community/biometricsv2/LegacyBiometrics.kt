package com.obnerex.community.biometricsv2

import android.app.Application
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.sdk.getPref

/**
 * Biometric login from before v2: the org's admin setting alone locks the app for logged-in
 * users, with no enrollment step.
 */
internal class LegacyBiometrics {
    val biometricLifecycleObserver: Application.ActivityLifecycleCallbacks? =
        ShowLoginActivityObserver { getPref(BIOMETRIC_LOGIN)?.toBoolean() == true }

    companion object {
        const val BIOMETRIC_LOGIN = "ENABLE_BIOMETRIC_LOGIN"
    }
}
