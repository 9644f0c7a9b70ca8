package com.salesforce.featureflagsdk.models

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Contains data for a flag, deserialised from the JSON config data that controls the feature
 * flags. Note: This is a decent size object in memory as it retains all the data source data etc
 * too.
 */
data class FlagData(
        val name: String,
        val scope: String,
        var defaultValue: Boolean, // Flag Default is controlled by the config
        var dataSources: List<DataSource> // Data Sources is controlled by the configuration
) {

    companion object {
        const val AND_VALUE = "AND"
        const val OR_VALUE = "OR"
    }

    /**
     * developerOverride is controlled by a developer perhaps in a debug setting, or via some
     * mechanism to toggle flags within production code
     */
    var developerOverride: Boolean? = null

    /** Is this value sessionLock'ed? i.e. the first known or default value will always be returned */
    var sessionLock: Boolean = false

    /**
     * sessionValue is the first value used when sessionLock is enabled. This field is excluded from
     * JSON as it's only relevant to one session.
     */
    @JsonIgnore var sessionValue: Boolean? = null

    var description: String =
            name // String: Used purely as a convenience for developers to give information about the
    // flag.
    var dataSourceAlgorithm: String =
            AND_VALUE // String:  "And" means all data sources must be true for the end result to be
    // true

    /** Updates every data source with the given name from the JSON data */
    fun updateDataSource(name: String, jsonData: Map<String, Any>) {
        dataSources.forEach {
            if (it.name == name) {
                it.updateWith(jsonData)
            }
        }
    }

    private fun andTogetherAllDataSources(): Boolean? {
        if (dataSources.isEmpty()) {
            return null
        }

        // One unknown source makes AND unknown, so [true, null] falls back to defaultValue.
        if (dataSources.any { it.value == null }) {
            return null
        }

        return dataSources.all { it.value == true }
    }

    private fun orTogetherAllDataSources(): Boolean? {
        if (dataSources.isEmpty()) {
            return null
        }

        // One true source decides OR even if others are unknown: [true, null] gives true, [false,
        // null] gives false, all null falls back.
        if (dataSources.any { it.value == true }) {
            return true
        }

        return if (dataSources.any { it.value == false }) {
            false
        } else {
            null
        }
    }

    @JsonIgnore
    @JvmOverloads
    fun getValue(ignoreSessionLock: Boolean = false): Boolean {
        // A developer override wins over both the session lock and the data sources.
        if (developerOverride != null) {
            return developerOverride!!
        }

        // A locked value is returned only once captured; ignoreSessionLock skips both reading and
        // capturing it.
        if (!ignoreSessionLock && sessionLock && sessionValue != null) {
            return sessionValue!!
        }

        // Compared case-insensitively; any algorithm other than "OR", including typos, is treated
        // as AND.
        val retval =
                if (dataSourceAlgorithm.uppercase() == OR_VALUE) {
                    orTogetherAllDataSources() ?: defaultValue
                } else {
                    andTogetherAllDataSources() ?: defaultValue
                }

        // Here we've got sessionLock enabled and our sessionValue isn't calculated yet
        if (!ignoreSessionLock && sessionLock) {
            // The first computed value is kept for the session, so later data source updates are
            // not seen here.
            sessionValue = retval
        }

        return retval
    }

    /** Used to map the latest config onto our cached flags */
    fun applyCachedFlag(cachedFlag: FlagData) {
        // Only the override and data source values carry over; default, algorithm and lock stay
        // from the latest config. Cached sources with no matching name are ignored, and the last
        // matching one wins.
        developerOverride = cachedFlag.developerOverride
        dataSources =
                dataSources.map { dataSource ->
                    cachedFlag.dataSources.forEach {
                        if (dataSource.name == it.name) {
                            dataSource.value = it.value
                        }
                    }
                    dataSource
                }
    }

    /** Uses for debugging and developer console output */
    @JsonIgnore
    fun getDataSourceDescriptions(): String {
        var descriptions = if (sessionLock) "sessionLock enabled sessionValue: $sessionValue | Datasources: " else "Datasources: "
        dataSources.forEach { descriptions += "${it.displayDescription()} | " }
        return descriptions
    }
}
