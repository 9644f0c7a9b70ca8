package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Security SDK settings; the app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class SecuritySdk
