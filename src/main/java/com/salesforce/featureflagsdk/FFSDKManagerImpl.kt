/*
 * Keeps the in-memory flag list and mirrors it into an optional cache, one JSON entry per flag
 * name. configureFlags or setup attach a cache and pull saved state onto the current flags. Data
 * source updates and override changes then re-encode all flags back to the cache. Lookups go
 * through flagForKey by name, and updateDataSource notifies the listener only for flags whose
 * value changed.
 */
package com.salesforce.featureflagsdk

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.salesforce.featureflagsdk.models.FlagData
import com.salesforce.mobile.extension.sdk.api.PlatformAPI
import com.salesforce.mobile.extension.sdk.api.cache.Cache
import java.io.IOException

class FFSDKManagerImpl: FFSDKManager {

    override var flags: MutableList<FlagData> = mutableListOf()
    private var listener: FlagChangedListener? = null
    private var cache: Cache? = null
    var scopes = listOf<String>()

    @Throws(IOException::class)
    override fun setup(platformAPI: PlatformAPI) {
        if (platformAPI.cache != null) {
            // Reloading happens only when a different cache arrives, so repeated setup with the
            // same cache keeps in-memory changes.
            if (platformAPI.cache != cache) {
                cache = platformAPI.cache
                updateFlagsFromCache()
            }
        }

    }

    @Throws(IOException::class)
    override fun configureFlags(jsonConfig: String, scopes: List<String>, cache: Cache?) {
        this.scopes = scopes
        this.cache = cache
        val mapper = jacksonObjectMapper()

        @Suppress("UNCHECKED_CAST")
        flags = mapper.readValue<List<FlagData>>(jsonConfig).filter {
            scopes.contains(it.scope)
        } as MutableList<FlagData>

        // Cached entries are merged into the new flags first, then the merged result is written
        // back.
        updateFlagsFromCache()
        // re-encode flags
        encodeFlags()
    }

    override fun updateDataSource(name: String, jsonData: Map<String, Any?>) {
        flags.forEach {
            // Each flag's getValue(true) is sampled before and after the update; the listener
            // fires only when the two differ.
            val oldValue = it.getValue(true)
            @Suppress("UNCHECKED_CAST")
            it.updateDataSource(name, jsonData as Map<String, Any>)
            val newValue = it.getValue(true)
            if (oldValue != newValue) {
                listener?.onFlagChanged(it.name, newValue)
            }
        }

        encodeFlags()
    }

    fun description(): String {
        val builder = StringBuilder("Scopes: ")
        scopes.forEach { builder.append("$it ") }
        builder.append("\n")
        flags.forEach {
            builder.append("${it.name} ${it.getValue()}\n")
        }

        return builder.toString()
    }

    fun allEnabledFlags(): List<String> {
        return flags.filter {
            it.getValue()
        }.map {
            it.name
        }

    }

    fun removeAllFlags() {
        flags.clear()
    }

    override fun value(flag: String): Boolean {
        val flagData = this.flagForKey(flag)

        flagData?.let {
            return it.getValue()
        }

        return false
    }

    @Throws(IOException::class)
    override fun valueFromCache(key: String): Boolean {
        // Reads the entry encodeFlags stored under this name; with no cache or no entry the result
        // is false, not the in-memory value.
        val jsonRepresentation: ByteArray? = cache?.load(key)
        val mapper = jacksonObjectMapper()
        jsonRepresentation?.let {
            val flagData = mapper.readValue<FlagData>(it)
            return flagData.getValue()
        }

        return false
    }

    override fun setDeveloperOverride(key: String, overrideValue: Boolean?) {
        val flagData = this.flagForKey(key)
        flagData?.let { it.developerOverride = overrideValue }
        // Runs even when no flag matches the key, re-saving every flag unchanged.
        encodeFlags()
    }

    override fun getDeveloperOverride(key: String): Boolean? {
        val flagData = this.flagForKey(key)
        return flagData?.developerOverride
    }

    override fun clearDeveloperOverrides() {
        flags.forEach { flag ->
            flag.developerOverride = null
        }
        encodeFlags()
    }

    private fun flagForKey(key: String): FlagData? {
        // Linear scan returning the first flag whose name matches; duplicate names shadow later
        // ones.
        flags.forEach { flag ->
            if (flag.name == key) {
                return flag
            }
        }

        return null
    }

    private fun encodeFlags() {
        // Without a cache nothing is saved and no error is raised.
        val cache = this.cache ?: return
        val mapper = jacksonObjectMapper()

        flags.forEach {
            val data = mapper.writeValueAsBytes(it)
            cache.save(data, it.name)
        }
    }

    @Throws(IOException::class)
    override fun updateFlagsFromCache() {
        val cache = this.cache ?: return
        val mapper = jacksonObjectMapper()

        flags.forEach { flag ->
            val cachedFlagData: ByteArray? = cache.load(flag.name)
            cachedFlagData?.let { jsonRepresentation ->
                val newFlag = mapper.readValue<FlagData>(jsonRepresentation)
                flag.applyCachedFlag(newFlag)
            }
        }
    }

    override fun setFlagChangedListener(listener: FlagChangedListener) {
        this.listener = listener
    }
}
