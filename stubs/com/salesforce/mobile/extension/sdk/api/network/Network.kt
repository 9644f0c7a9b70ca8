// Stand-in for the mobile extension SDK's Network (the maker's SDK, not on a public registry):
// performs a request against the platform's server, implemented by the app.
package com.salesforce.mobile.extension.sdk.api.network

interface Network {
    fun perform(request: NetworkRequest, completion: (response: NetworkResponse, error: Throwable?) -> Unit)
}
