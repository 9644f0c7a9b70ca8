/*
 * Jackson model of the Marketing Cloud settings; unknown keys are ignored and an absent pushes
 * list becomes empty.
 */
package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Marketing Cloud pushes, with its inbox and location features.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketingCloudItems(
    val pushes: List<MarketingCloudPush> = emptyList(),
    val inbox: Inbox? = null,
    val location: Location? = null
)

/**
 * Only this flag is read, false when absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MarketingCloudPush(
    val delayRegistrationUntilContactKeyIsSet: Boolean = false
)
