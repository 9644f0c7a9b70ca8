// Stand-in for the mobile extension SDK's ServiceIdentifier (the maker's SDK, not on a public registry).
package com.salesforce.mobile.extension.sdk.api.service

data class ServiceIdentifier(val name: String, val version: Int)
