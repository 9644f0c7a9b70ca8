package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Crash reporting settings; the app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Crashes
