/*
 * Acts as a single Application.ActivityLifecycleCallbacks that forwards each activity lifecycle
 * event either to the shared ShowLoginActivityObserver instance or to the observer held by
 * GlobalServices.biometrics, depending on ShowLoginActivityObserver.isBiometricsV2Enabled(). The
 * flag is read again on every callback, not cached, so each event goes to whichever observer the
 * flag selects at that moment. showBiometrics makes the same split for a
 * CommunitiesWebviewActivity. With v2 on, it may show the enrollment dialog and record the choice
 * and the show count through the activity's view model. Otherwise it runs the fallback in the
 * activity's coroutine scope.
 */
package com.obnerex.community.biometricsv2

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.update.DialogData

import kotlinx.coroutines.launch

// Routes lifecycle callbacks to the v2 login observer or to the legacy biometrics observer
internal class BiometricLifecycleFacade private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * The private constructor makes this the only instance of the facade.
     */
    companion object {
        val instance = BiometricLifecycleFacade()
    }

    fun showBiometrics(activity: CommunitiesWebviewActivity) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> {
                activity.launch {
                    val viewModel = activity.viewModel
                    // The v2 path does anything only when the view model reports that the dialog
                    // should be shown; otherwise the coroutine ends here.
                    val shouldShowDialog = viewModel.shouldShowBiometricsV2EnrollmentDialog()
                    if (shouldShowDialog) {
                        // The provider can still return a no-op handler here, even though the v2
                        // flag is on, when the user manager does not report a logged-in state.
                        val dialogHandler = BiometricsV2DialogHandlerProvider.getInstance(
                            activity,
                            CommunitiesBiometricsService.getInstance(activity)
                        )
                        val description = activity.getString(
                            R.string.biometrics_v2_enrollment_description, activity.getString(R.string.app_name)
                        )
                        val okay = activity.getString(R.string.biometrics_v2_enrollment_okay)
                        val dontAllow = activity.getString(R.string.biometrics_v2_enrollment_dont_allow)
                        // The callback receives the user's choice and persists it through the view
                        // model, so a later shouldShowBiometricsV2EnrollmentDialog check reflects
                        // that answer.
                        dialogHandler.showEnrollmentDialog(DialogData("", description, okay, dontAllow)) { enroll ->
                            activity.viewModel.persistBiometricsV2Enrollment(enroll)
                        }
                        // This runs right after showEnrollmentDialog returns, outside the
                        // callback, so the increment does not depend on which choice the user
                        // makes.
                        activity.viewModel.incrementBiometricsV2EnrollmentCounter()
                    }
                }
            }
            false -> {
                // The legacy path skips the enrollment check entirely and delegates to
                // showBiometricsFallback inside the activity's coroutine scope.
                activity.launch {showBiometricsFallback(activity) }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> ShowLoginActivityObserver.instance.onActivityCreated(activity, savedInstanceState)
            // If GlobalServices.biometrics or its observer is null, the safe calls drop the event
            // and nothing is forwarded; every callback below behaves the same way.
            false -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> ShowLoginActivityObserver.instance.onActivityStarted(activity)
            false -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> ShowLoginActivityObserver.instance.onActivityResumed(activity)
            false -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> ShowLoginActivityObserver.instance.onActivityPaused(activity)
            false -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> ShowLoginActivityObserver.instance.onActivityStopped(activity)
            false -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> ShowLoginActivityObserver.instance.onActivitySaveInstanceState(activity, outState)
            false -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivitySaveInstanceState(activity, outState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        when (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
            true -> ShowLoginActivityObserver.instance.onActivityDestroyed(activity)
            false -> GlobalServices.biometrics?.biometricLifecycleObserver?.onActivityDestroyed(activity)
        }
    }
}
