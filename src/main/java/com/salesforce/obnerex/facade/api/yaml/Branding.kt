package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * primaryColor is a "#RRGGBB" text; logo holds one image per screen density.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Branding(
    val primaryColor: String? = null,
    val logo: Densities? = null
)
