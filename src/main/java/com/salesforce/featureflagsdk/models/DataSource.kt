package com.salesforce.featureflagsdk.models

/** Contains data for a "Datasource" which is used within a FlagData as a list */
data class DataSource(
        val name: String,
        val keyPath: String, // JSON Path to flag value e.g. data/featureFlags/Collaborateless
        var value: Boolean?,
) {

    /**
     * Update the "value"es of this data source recursively from the nested map data.
     *
     * keyPath is e.g. "Collaborateless/value" or similar.
     *
     * We allow booleans as values and also allow strings as they're sometimes returned. e.g. "true"
     * or "false".
     */
    fun updateWith(data: Map<String, Any>) {
        // The keyPath is split on "/", so "data/featureFlags/X" walks into data, then
        // featureFlags, then reads X.
        val flagValue = extractComponent(keyPath.split("/"), data)
        // A missing or unreadable value keeps the last known value instead of clearing it.
        if (flagValue != null) {
            value = flagValue
        }
    }

    /**
     * Recursion to extract the value specified by config keys from the data structure, which is a
     * nested map.
     */
    private fun extractComponent(components: List<String>, jsonData: Map<String, Any>): Boolean? {
        if (components.isEmpty()) {
            return null
        }
        val component = jsonData[components[0]]
        // A Boolean counts only as the last path component; one met earlier in the path yields
        // null.
        when (component) {
            is Boolean -> return if (components.size == 1) component else null
            is String -> {
                return when {
                    // Strings match case-insensitively, so "TRUE" or "False" work; any other text
                    // yields null.
                    component.equals("true", ignoreCase = true) -> true
                    component.equals("false", ignoreCase = true) -> false
                    else -> null
                }
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val subMap = component as Map<String, Any>

                // Copy before dropping the first key so the caller's list stays unchanged.
                val componentsCopy = components.toMutableList()
                componentsCopy.removeAt(0)
                return extractComponent(componentsCopy, subMap)
            }
            else -> {
                // Truly nothing we can do here usefully as something is wrong with the data ...
                return null
            }
        }
    }

    /** Uses for debugging and developer console output */
    fun displayDescription(): String {
        return if (value != null) "$name: $value" else "$name: null"
    }
}
