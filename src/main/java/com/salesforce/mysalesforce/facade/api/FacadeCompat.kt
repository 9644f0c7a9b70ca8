/*
 * Flattens the parsed YAML Features into the values the app reads: missing permissions or pushes
 * give empty lists, and missing servers give a null URL and build type and lwr false.
 */
package com.salesforce.mysalesforce.facade.api

import android.graphics.Color
import com.salesforce.obnerex.facade.api.yaml.Features
import com.salesforce.obnerex.facade.api.yaml.MarketingCloudPush

/**
 * The app's view of its facade configuration, read from the YAML [Features].
 */
class FacadeCompat(features: Features) {
    /**
     * valueOf needs a UserPermissionTypeCompat constant with the PermissionName's name, else it
     * throws IllegalArgumentException.
     */
    val userPermissions: List<UserPermissionCompat> = features.permissions.orEmpty().map { (name, permission) ->
        UserPermissionCompat(UserPermissionTypeCompat.valueOf(name.name), permission.description)
    }
    val marketingCloudPushes: List<MarketingCloudPush> = features.marketingCloud?.pushes.orEmpty()
    val communityUrl: String? = features.servers?.communityUrl
    val buildType: String? = features.servers?.buildType
    val lwr: Boolean = features.servers?.lwr ?: false
    /**
     * Colour text parseColor can't read throws IllegalArgumentException; no colour gives black.
     */
    val primaryColor: Int = features.branding.primaryColor?.let { Color.parseColor(it) } ?: Color.BLACK
}

data class UserPermissionCompat(val type: UserPermissionTypeCompat, val description: String?)

enum class UserPermissionTypeCompat { CAMERA, CONTACTS }
