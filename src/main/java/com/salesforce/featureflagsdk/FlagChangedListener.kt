/*
 * Single-method callback given a feature flag's name and its new value.
 */
package com.salesforce.featureflagsdk

fun interface FlagChangedListener {
    fun onFlagChanged(name: String, value: Boolean)
}
