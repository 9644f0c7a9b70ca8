package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * URL handling settings; the app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class UrlManagement
