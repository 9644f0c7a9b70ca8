package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * One service provider app; the app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ServiceProviderApp
