package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * A user permission the app asks for; description tells the user why.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Permission(
    val description: String? = null
)

enum class PermissionName { CAMERA, CONTACTS }
