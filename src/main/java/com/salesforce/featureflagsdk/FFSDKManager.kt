/*
 * Declares a feature-flag service: flags come from a scope-filtered JSON list, are read by name,
 * react to external data sources and developer overrides, and can be saved to or restored from a
 * cache. A listener is told when flag values change.
 */
package com.salesforce.featureflagsdk

import com.salesforce.featureflagsdk.models.FlagData
import com.salesforce.mobile.extension.sdk.api.PlatformAPI
import com.salesforce.mobile.extension.sdk.api.cache.Cache
import com.salesforce.mobile.extension.sdk.api.service.ServiceIdentifier
import java.io.IOException

public interface FFSDKManager {
    public companion object {
        const val NAME = "ffsdk"
        const val VERSION = 0
        /**
         * Built from NAME and VERSION above, so changing either changes the identity the service
         * is registered under.
         */
        val IDENTIFIER = ServiceIdentifier(NAME, VERSION)
    }

    var flags: MutableList<FlagData>

    fun setFlagChangedListener(listener: FlagChangedListener)
    @Throws(IOException::class)
    fun setup(platformAPI: PlatformAPI)
    @Throws(IOException::class)
    fun configureFlags(jsonConfig: String, scopes: List<String>, cache: Cache?)
    fun updateDataSource(name: String, jsonData: Map<String, Any?>)
    fun value(flag: String): Boolean
    @Throws(IOException::class)
    fun valueFromCache(key: String): Boolean
    fun setDeveloperOverride(key: String, overrideValue: Boolean?)
    fun getDeveloperOverride(key: String): Boolean?
    fun clearDeveloperOverrides()
    @Throws(IOException::class)
    fun updateFlagsFromCache()
}
