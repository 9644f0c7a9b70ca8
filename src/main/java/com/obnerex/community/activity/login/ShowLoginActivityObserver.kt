/*
 * Counts started activities to detect the app coming to the foreground. At that moment, if a user
 * is logged in and the suspend lock check passes, it opens the login activity on top. The check
 * runs on the app scope, so the lock screen opens after the current activity has started.
 */
package com.obnerex.community.activity.login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.model.AuthState
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.AppScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Locks the app behind the login screen, where the device owner is checked, each time it comes
 * to the front with a logged-in user for whom [shouldLock] holds.
 */
class ShowLoginActivityObserver(private val shouldLock: suspend () -> Boolean) : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    override fun onActivityStarted(activity: Activity) {
        // Only the 0-to-1 transition counts as coming to the front. Starting from 0, the ++ yields
        // 0 and the checks continue; with A already started (count 1), starting B yields 1 and
        // returns. The counter also increments for the login activity.
        if (startedActivities++ > 0 || activity is CommunitiesLoginActivity) return
        if (GlobalServices.userManager.authState != AuthState.IsLoggedIn) return
        AppScope.launch {
            if (shouldLock()) activity.startActivity(Intent(activity, CommunitiesLoginActivity::class.java))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero, so an unmatched stop cannot leave a negative count that would make a
        // later start look like a fresh foreground entry.
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        /** Biometrics v2 locks the app for users who accepted the enrollment. */
        val instance = ShowLoginActivityObserver {
            // Reads only the first stored enrollment status; the app locks when it is ACCEPTED.
            BiometricsV2Repository(GlobalServices.globalData).biometricsV2EnrollmentStatus().first() ==
                GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED
        }

        fun isBiometricsV2Enabled(): Boolean = GlobalServices.featureFlags.isEnabled(FeatureFlagsService.BIOMETRICS_V2)
    }
}
