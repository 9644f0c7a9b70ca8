/*
 * Holds an optional image file for each screen density, mapped by Jackson and Java-serializable.
 */
package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File
import java.io.Serializable

/**
 * Densities left null are omitted when written; xHigh's getter is pinned to the name xHigh.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Densities(
    val low: File? = null,
    val medium: File? = null,
    val high: File? = null,
    @get:JsonProperty("xHigh") val xHigh: File? = null,
    val xxHigh: File? = null,
    val xxxHigh: File? = null
) : Serializable
