/*
 * Starts the app's shared services at application creation and schedules the work that follows.
 * Global bindings come first, because the AppServices bindings and every later step read from
 * GlobalServices. A runBlocking section then holds the calling thread until the user manager
 * reports a ready user, and only after that is CommunitySecurity set up with that session. The
 * remaining steps are coroutine launches, timing markers and listener registrations, so onCreate
 * returns without waiting for them. onUpgrade branches on the first pair of version codes from the
 * upgrade manager: it logs out, stops early, or clears cookies and re-registers push messaging.
 */
package com.obnerex.community.app

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.ailtn.logForever
import com.obnerex.community.biometricsv2.BiometricLifecycleFacade
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marketingcloud.install
import com.obnerex.community.model.User
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.sdk.CommunityDevInfoActivity
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.sharedcookie.SharedCookieActivity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.push.PushMessaging
import com.salesforce.mysalesforce.facade.runtime.readRuntimeFacade
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

/**
 * I react to the application fully getting created and manage
 * all concurrent tasks following its creation.
 */
class CommunitiesAppPresenter(private val application: Application) {

    fun onCreate() {
        // Taken before any binding, so the measured span covers service binding and the blocking
        // wait for the user session.
        val startTime = System.currentTimeMillis()

        /** We must bind these values before we initialize bindings to services */
        with(GlobalServices) {
            bind(this@CommunitiesAppPresenter.application)
            with(AppServices) {
                // ProcessLifecycleOwner gives the bound services the lifecycle of the whole
                // process rather than of a single activity.
                bindAndroid(application, ProcessLifecycleOwner.get())
                bindFacade(readRuntimeFacade(application))
                bindFeatureFlags(application, FeatureFlagsService.featureFlagScopes)
                bindAppServices()
            }
        }

        /**
         * Wait for the initial user session before setting up security with it.
         */
        runBlocking {
            GlobalServices.userManager.run {
                // Order matters here: updates start, readiness is awaited, and only then does
                // security receive the user.
                startSessionUpdates()
                awaitUserReady()
                with(CommunitySecurity) {
                    init(
                        GlobalServices.application,
                        GlobalServices.userManager,
                        GlobalServices.okHttpRestService,
                        CommunityDevInfoActivity::class.java,
                        SharedCookieActivity::class.java
                    )
                    // The user is read after awaitUserReady returns, so security is given the
                    // initial session.
                    setSession(GlobalServices.userManager.user)
                }
            }
        }

        GlobalServices.globalLaunch {
            GlobalServices.facade.marketingCloudPushes
        }
        GlobalServices.globalLaunch {
            GlobalServices.facade.marketingCloudPushes
        }

        val endTime = System.currentTimeMillis()
        // For example, a start of 1000 ms and an end of 1450 ms give dt = 450, which is passed as
        // timeBefore so the started events include the 450 ms spent before marking.
        val dt = endTime - startTime

        with(GlobalServices.markerScope) {
            // ProcessCreated is recorded as a single point, while the two start calls open timed
            // events.
            mark(GlobalMarker.ProcessCreated)
            start(
                event = GlobalMarker.AppColdStart,
                timeBefore = dt,
                callback = { }
            )
            start(
                event = GlobalMarker.NativeLoad,
                timeBefore = dt
            )
        }

        GlobalServices.drawerManager.install()

        // install marketing cloud on a background thread when there are marketing cloud pushes
        if (GlobalServices.facade.marketingCloudPushes.isNotEmpty()) {
            // The install runs on BackgroundScope, so onCreate does not wait for it, and it is
            // skipped entirely when the list of pushes is empty.
            BackgroundScope.launch { GlobalServices.marketingCloudManager.install() }
        }

        // monitor user session changes
        GlobalServices.globalCollect(
            GlobalServices.userManager.sessionUpdates.onEach { }
        )

        GlobalServices.upgradeManager.logForever()

        // From here on, the biometric facade receives lifecycle callbacks for the activities in
        // this application.
        application.registerActivityLifecycleCallbacks(BiometricLifecycleFacade.instance)

        // Handle app build version discrepancies
        GlobalServices.globalLaunch {
            // Upgrade handling, including a possible logout, finishes before the current user is
            // read below for the cookie pre-save.
            onUpgrade()
            // Pre-save the cookies
            withContext(BackgroundScope.coroutineContext) {
                // When there is no current account, let is skipped and nothing is pre-saved;
                // otherwise the job is looked up by the account's communityLevelFilenameSuffix.
                GlobalServices.sdkManager.userAccountManager.currentUser?.let { userAccount ->
                    GlobalServices.cookieSetJob.get(userAccount.communityLevelFilenameSuffix)
                }
            }
        }

        GlobalServices.globalLaunch {
            // This is launched separately from onUpgrade, which suspends on
            // upgradeSharedFlow.first() until a pair of version codes is emitted.
            GlobalServices.upgradeManager.upgrade()
        }

        GlobalServices.networkConnectivity.logForever()
        if (GlobalServices.facade.buildTypeX is BuildTypeX.Playground) {
            BackgroundScope.launch { }
        }
        // Read the current community URL
        CurrentCommunityUrlManager.currentCommunityUrl.value
        GlobalServices.loginServerManager.bind(GlobalServices.lazyLogger)
    }

    /**
     * I check the prior and current app version codes. Upgrading from before 9.1 logs the user out;
     * any other upgrade clears the session cookies, re-registers push messaging for a logged in user
     * and resets the biometrics enrollment dialog count.
     */
    private suspend fun onUpgrade() {
        // first() suspends until one pair arrives and ignores any later emissions.
        val (priorAppVersionCode, currentAppVersionCode) = GlobalServices.upgradeManager.upgradeSharedFlow.first()
        // priorAppVersionCode could equal currentAppVersionCode.
        if (priorAppVersionCode == 0) {
            // Logging out and returning here means cookie clearing and push re-registration are
            // skipped for this case.
            GlobalServices.logger.w("This app is upgrading from before 9.1 to $currentAppVersionCode. The user will be logged out.")
            GlobalServices.userManager.logout()
            return
        }

        // Equal codes or a lower current code stop here: prior 42 with current 42 returns, while
        // prior 41 with current 42 continues.
        if (priorAppVersionCode >= currentAppVersionCode) {
            return
        }

        GlobalServices.logger.i("App was upgraded, wiping cookies")
        GlobalServices.userManager.clearCookiesManager.clearSessionCookies()
        GlobalServices.markerScope.mark(GlobalMarker.ClearSessionCookies)

        val user = GlobalServices.userManager.user
        if (user is User.LoggedIn) {
            try {
                // The account is rebuilt from the logged-in user's bundle, then unregistered,
                // cleared and registered in that order. Catching Throwable lets any failure be
                // logged while the biometrics reset below still runs.
                val account = UserAccount(user.bundle)
                PushMessaging.unregister(application, account, true)
                PushMessaging.clearRegistrationInfo(application, account)
                PushMessaging.register(application, account)
            } catch (e: Throwable) {
                GlobalServices.logger.e("Firebase registration failed on upgrade")
            }
        }

        // Reset the biometrics enrollment dialog count
        GlobalServices.globalLaunch {
            // The lambda returns a copy of the given data with the count set to 0, and it runs in
            // its own coroutine, so onUpgrade returns without waiting for it.
            readWriteGlobalData { data ->
                data.toBuilder()
                    .setBiometricsV2EnrollmentDialogShowCount(0)
                    .build()
            }
        }
    }
}
