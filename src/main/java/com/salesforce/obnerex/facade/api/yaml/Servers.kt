package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The community the app opens. buildType "playground" marks a playground build; lwr marks an
 * LWR site.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Servers(
    val communityUrl: String,
    val buildType: String? = null,
    val lwr: Boolean = false
)
