// Stand-in for the mobile extension SDK's NetworkRequest (the maker's SDK, not on a public registry).
package com.salesforce.mobile.extension.sdk.api.network

class NetworkRequest(val method: Method, val path: String, val queryParams: Map<String, String>) {
    enum class Method { GET }
}
