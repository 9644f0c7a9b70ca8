// Stand-in for the mobile extension SDK's network response (the maker's SDK, not on a public registry).
package com.salesforce.mobile.extension.sdk.api.network

class NetworkResponse(val body: String?)
