/*
 * Maps a configuration's feature settings, one typed field per feature. The fields declared
 * nullable are the ones that may be absent from the input.
 */
package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are skipped when reading, and null fields are left out when writing. Permissions
 * are read from the userPermission key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Features(
    val servers: Servers?,
    val auth: Auth,
    val ailtn: Ailtn,
    val push: Push,
    val branding: Branding,
    val crashes: Crashes,
    val deepLinkPatterns: DeepLinkPatterns?,
    val marketingCloud: MarketingCloudItems?,
    val allowListSubdomains: AllowListSubdomains?,
    val urlManagement: UrlManagement?,
    @JsonProperty("userPermission") val permissions: Map<PermissionName, Permission>?,
    val securitySDK: SecuritySdk,
    val serviceProviderApps: List<ServiceProviderApp>?,
    val identityProviderApp: IdentityProviderApp?
)
