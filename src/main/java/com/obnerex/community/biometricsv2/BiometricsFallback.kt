package com.obnerex.community.biometricsv2

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.sdk.getPref

/**
 * The legacy (non-v2) path after login: when the org turns biometric login on and the device can
 * authenticate, the device owner is verified; otherwise there is nothing to enroll.
 */
internal fun showBiometricsFallback(activity: CommunitiesWebviewActivity) {
    if (getPref(LegacyBiometrics.BIOMETRIC_LOGIN)?.toBoolean() != true) return
    val service = CommunitiesBiometricsService(activity)
    if (service.canAuthenticate(service.useFallback()) is CanAuthenticateResult.Success) {
        service.checkUserIsDeviceOwner(null) { isOwner, _ -> if (!isOwner) service.cancelAuthentication() }
    }
}
