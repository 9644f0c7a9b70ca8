/*
 * Reads whether the inbox is enabled, skipping any other keys present.
 */
package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Inbox(
    val enabled: Boolean
)
