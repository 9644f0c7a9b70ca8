package com.salesforce.nimbus.plugin.biometricsservice

import kotlinx.serialization.Serializable

/** Ways to verify the user besides biometrics. */
enum class BiometricsServicePolicy { PIN_CODE }

/** The prompt's title and body, and the extra policies allowed (see [BiometricsServicePolicy]). */
@Serializable
class BiometricsServiceOptions(
    val permissionRequestTitle: String? = null,
    val permissionRequestBody: String? = null,
    val additionalSupportedPolicies: List<BiometricsServicePolicy>? = null,
)
