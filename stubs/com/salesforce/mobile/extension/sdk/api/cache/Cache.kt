// Stand-in for the mobile extension SDK's Cache (the maker's SDK, not on a public registry):
// a byte store by key, implemented by the app.
package com.salesforce.mobile.extension.sdk.api.cache

import java.io.IOException

interface Cache {
    @Throws(IOException::class)
    fun load(key: String): ByteArray?

    fun save(data: ByteArray, key: String)
}
