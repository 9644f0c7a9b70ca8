// Stand-in for the mobile extension SDK's PlatformAPI (the maker's SDK, not on a public registry):
// only the member the feature-flag SDK reads.
package com.salesforce.mobile.extension.sdk.api

import com.salesforce.mobile.extension.sdk.api.cache.Cache

interface PlatformAPI {
    val cache: Cache?
}
