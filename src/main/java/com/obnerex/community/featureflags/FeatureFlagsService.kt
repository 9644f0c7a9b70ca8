/*
 * Sets up the feature-flag SDK at construction: a file cache under the app's files directory, then
 * the flag definitions read from the bundled asset for the given scopes. flags and isEnabled read
 * the manager's current values. loadGates fetches server gates over the user's REST client and
 * only logs an error reported to its callback.
 */
package com.obnerex.community.featureflags

import android.app.Application
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.rest.RestClient
import com.salesforce.featureflagsdk.FFSDKManagerImpl
import com.salesforce.featureflagsdk.gater.GaterDownloader
import com.salesforce.mobile.extension.sdk.api.PlatformAPI
import com.salesforce.mobile.extension.sdk.api.cache.Cache
import java.io.File

/**
 * The app's feature flags: configured from [CONFIG_FILE] for the given scopes, kept in a file
 * cache, and updated from the server's gates.
 */
class FeatureFlagsService(application: Application, scopes: List<String>) {
    val manager = FFSDKManagerImpl()

    init {
        val platformAPI = object : PlatformAPI {
            // Cached entries are kept in filesDir/feature_flags.
            override val cache: Cache = FileCache(File(application.filesDir, "feature_flags"))
        }
        manager.setup(platformAPI)
        // Reads the whole asset as text; a missing asset makes the constructor throw.
        manager.configureFlags(application.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() }, scopes, platformAPI.cache)
    }

    val flags: List<FeatureFlag> get() = manager.flags.map { FeatureFlag(it.name, it.getValue()) }

    fun isEnabled(name: String) = manager.value(name)

    fun loadGates(restClient: RestClient, communityId: String?) =
        GaterDownloader(RestClientNetwork(restClient)).loadFromNetwork(manager, communityId) { _, error ->
            error?.let { GlobalServices.logger.i("Gates were not loaded", it) }
        }

    companion object {
        const val CONFIG_FILE = "feature_flags.json"
        const val BIOMETRICS_V2 = "BiometricsV2"
        val featureFlagScopes = listOf("community")
    }
}

/** One flag as the developer screen lists it. */
class FeatureFlag(val name: String, val isEnabled: Boolean)
