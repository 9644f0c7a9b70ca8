/*
 * Extension functions that fill the fields of GlobalServices, where later binders read what
 * earlier ones set. bindAppServices uses the user manager, the facade and the feature flags, so it
 * depends on bindAndroid, bindFacade and bindFeatureFlags having run first. Session polling and
 * the gate loading are tied to the app's lifecycle and to login changes, not called directly.
 */
package com.obnerex.community.service

import android.app.Application
import androidx.datastore.core.DataStoreFactory
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.LegacyBiometrics
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.marketingcloud.MarketingCloudManager
import com.obnerex.community.navigation.DrawerManager
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManagerImpl
import com.obnerex.community.proto.GlobalDataSerializer
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.update.UpgradeManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import java.io.File

/**
 * Binds the services of [GlobalServices], in the order the app's start calls them.
 */
object AppServices {
    fun GlobalServices.bindAndroid(application: Application, lifecycleOwner: LifecycleOwner) {
        // The SDK is initialised first, before the user manager and the other services that reach
        // the SDK.
        SalesforceSDKManager.init(application, CommunitiesLoginActivity::class.java)
        userManager = CommunityUserManager(sdkManager, logger, markerScope)
        // Data lives in global_data.pb under the app's files; DataStore allows only one active
        // instance per file within a process.
        globalData = DataStoreFactory.create(GlobalDataSerializer) { File(application.filesDir, "global_data.pb") }
        upgradeManager = UpgradeManager(application)
        networkConnectivity = NetworkConnectivity(application)
        // Session polling follows the app: it pauses in the background and resumes in front.
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = userManager.startSessionUpdates()
            override fun onStop(owner: LifecycleOwner) = userManager.stopSessionUpdates()
        })
    }

    fun GlobalServices.bindFacade(facade: FacadeCompat) {
        this.facade = facade
        // The main web view fragment loads this seeded URL when its view is created.
        CurrentCommunityUrlManager.currentCommunityUrl.value = facade.communityUrl
    }

    fun GlobalServices.bindFeatureFlags(application: Application, scopes: List<String>) {
        featureFlags = FeatureFlagsService(application, scopes)
    }

    fun GlobalServices.bindAppServices() {
        cookieSetJob = CookieSetJob(userManager)
        drawerManager = DrawerManager(application)
        marketingCloudManager = MarketingCloudManager(application)
        // Reads facade, so bindFacade has to run before this.
        loginServerManager = LoginServerManager(sdkManager, facade)
        prominentDisclosureManager = ProminentDisclosureManagerImpl()
        biometrics = LegacyBiometrics()
        // Gates are loaded for each login, through the logged-in user's REST client.
        globalCollect(userManager.isLoggedIn.filter { it }.onEach {
            // Only true values pass the filter, so gates load on each logged-in emission, using
            // the current account's community id or null when there is no account.
            userManager.restClient.let { featureFlags.loadGates(it, sdkManager.userAccountManager.currentUser?.communityId) }
        })
    }
}
