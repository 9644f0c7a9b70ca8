package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Deep link patterns; the app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DeepLinkPatterns
