package com.obnerex.community.featureflags

import com.salesforce.mobile.extension.sdk.api.cache.Cache
import java.io.File

/** A [Cache] with one file per key in [dir]. */
class FileCache(private val dir: File) : Cache {
    override fun load(key: String): ByteArray? = File(dir, key).takeIf { it.exists() }?.readBytes()

    override fun save(data: ByteArray, key: String) {
        dir.mkdirs()
        File(dir, key).writeBytes(data)
    }
}
