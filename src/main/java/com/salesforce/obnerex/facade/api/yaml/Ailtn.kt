package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Instrumentation settings; the app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Ailtn
