/*
 * Holds the app's process-wide services. Most are lateinit fields that must be assigned at
 * start-up; reading one earlier throws UninitializedPropertyAccessException. The logger, HTTP
 * client, marker scope and settings are built with the object. The marker scope gets a lambda
 * rather than the analytics manager, so it does not need userManager to be set yet. Background
 * work goes through globalLaunch, and readWriteGlobalData routes edits of GlobalData through the
 * store's atomic update.
 */
package com.obnerex.community.app

import android.app.Application
import androidx.datastore.core.DataStore
import com.obnerex.community.biometricsv2.LegacyBiometrics
import com.obnerex.community.data.AndroidLogger
import com.obnerex.community.data.Logger
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.MarkerScopeImpl
import com.obnerex.community.marketingcloud.MarketingCloudManager
import com.obnerex.community.navigation.DrawerManager
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManagerImpl
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.ConnectedAppSettings
import com.obnerex.community.service.CookieSetJob
import com.obnerex.community.service.LoginServerManager
import com.obnerex.community.service.NetworkConnectivity
import com.obnerex.community.update.UpgradeManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The app's services, bound once at start by [CommunitiesAppPresenter] (and by AppServices).
 */
object GlobalServices {
    /**
     * Set only through bind, since the setter is private.
     */
    lateinit var application: Application
        private set
    lateinit var facade: FacadeCompat
        internal set
    lateinit var featureFlags: FeatureFlagsService
        internal set
    internal lateinit var globalData: DataStore<GlobalData>
    internal lateinit var userManager: CommunityUserManager
    internal lateinit var upgradeManager: UpgradeManager
    internal lateinit var networkConnectivity: NetworkConnectivity
    internal lateinit var cookieSetJob: CookieSetJob
    internal lateinit var drawerManager: DrawerManager
    internal lateinit var marketingCloudManager: MarketingCloudManager
    internal lateinit var loginServerManager: LoginServerManager
    internal lateinit var prominentDisclosureManager: ProminentDisclosureManagerImpl
    /**
     * Nullable rather than lateinit: it may stay unset, so callers must handle null.
     */
    internal var biometrics: LegacyBiometrics? = null

    val logger: Logger = AndroidLogger("Community")
    /**
     * The same logger wrapped as an already-initialized Lazy, for code that takes a Lazy<Logger>.
     */
    val lazyLogger: Lazy<Logger> = lazyOf(logger)
    val markerScope: MarkerScope<GlobalMarker> = MarkerScopeImpl { userManager.retrieveAnalyticsManager() }
    val okHttpRestService = OkHttpClient()
    val connectedAppSettings = ConnectedAppSettings()
    /**
     * A getter, so each read asks the SDK for its current instance instead of caching one.
     */
    val sdkManager: SalesforceSDKManager get() = SalesforceSDKManager.getInstance()

    fun bind(application: Application) {
        this.application = application
    }

    fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = BackgroundScope.launch(block = block)

    /**
     * Collects the flow only for its side effects, discarding every value; cancel the returned Job
     * to stop it.
     */
    fun globalCollect(flow: Flow<*>): Job = globalLaunch { flow.collect() }
}

/** Reads and rewrites the app's [GlobalData] in one atomic step. */
suspend fun readWriteGlobalData(transform: suspend (GlobalData) -> GlobalData) {
    // updateData runs transform serially with other updates and persists the result. If transform
    // throws, nothing is written and the exception reaches the caller.
    GlobalServices.globalData.updateData(transform)
}

/** This text, or the given string resource when it is empty. */
fun String.provideAlternativeIfEmpty(@androidx.annotation.StringRes alternative: Int): String =
    ifEmpty { GlobalServices.application.getString(alternative) }
