package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Allowed subdomains; the app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AllowListSubdomains
