/*
 * Exercises the feature-flag manager with a fixed JSON config. Flags are built for the scopes
 * passed to configureFlags and valued from data sources by key path. Developer overrides, a change
 * listener and a cache shared between two managers can all alter them. manager() builds a
 * configured manager, optionally wired to a cache, and the gate downloader tests use it too.
 */
package com.salesforce.featureflagsdk

import com.salesforce.mobile.extension.sdk.api.PlatformAPI
import com.salesforce.mobile.extension.sdk.api.cache.Cache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Four flags: "and" combines gate a and org b without naming an algorithm, "or" uses OR on the
 * same sources, "lock" is session-locked on gate b, and "other" has scope none, which is not among
 * the configured scopes.
 */
internal const val CONFIG = """[
{"name":"and","scope":"app","defaultValue":true,"dataSources":[{"name":"Gater","keyPath":"gates/a/isOpen"},{"name":"Org","keyPath":"org/b"}]},
{"name":"or","scope":"app","defaultValue":false,"dataSourceAlgorithm":"OR","dataSources":[{"name":"Gater","keyPath":"gates/a/isOpen"},{"name":"Org","keyPath":"org/b"}]},
{"name":"lock","scope":"user","defaultValue":false,"sessionLock":true,"dataSources":[{"name":"Gater","keyPath":"gates/b/isOpen"}]},
{"name":"other","scope":"none","defaultValue":true,"dataSources":[]}]"""

internal fun manager(cache: Cache? = null) = FFSDKManagerImpl().apply { configureFlags(CONFIG, listOf("app", "user"), cache) }

/**
 * In-memory Cache keyed by string; load gives null for a key never saved.
 */
class MemCache : Cache {
    private val map = HashMap<String, ByteArray>()
    override fun load(key: String) = map[key]
    override fun save(data: ByteArray, key: String) { map[key] = data }
}

class FFSDKManagerImplTest {
    /**
     * Builds gate data so that keyPath gates/a/isOpen reads a and gates/b/isOpen reads b.
     */
    private fun gates(a: Any, b: Any) = mapOf("gates" to mapOf("a" to mapOf("isOpen" to a), "b" to mapOf("isOpen" to b)))

    @Test
    fun valuesFromConfiguredFlags() {
        val m = manager()
        // "other" is left out because its scope was not requested, and value gives false for it
        // despite its true default.
        assertEquals(listOf("and", "or", "lock"), m.flags.map { it.name })
        assertFalse(m.value("other"))
        assertTrue(m.value("and"))
        assertFalse(m.value("or"))
        assertFalse(m.value("lock"))

        // Trace: gate a false and org b true make "and" false and "or" true, while "lock" is
        // expected to stay false though gate b is now true.
        m.updateDataSource("Gater", gates(false, true))
        m.updateDataSource("Org", mapOf("org" to mapOf("b" to true)))
        assertFalse(m.value("and"))
        assertTrue(m.value("or"))
        assertFalse(m.value("lock"))

        m.setDeveloperOverride("and", true)
        assertTrue(m.value("and"))
        m.clearDeveloperOverrides()
        assertFalse(m.value("and"))
        assertNull(m.getDeveloperOverride("and"))
    }

    @Test
    fun listenerCalledOnlyOnChange() {
        val m = manager()
        val changes = mutableListOf<Pair<String, Boolean>>()
        m.setFlagChangedListener { name, value -> changes += name to value }
        // String values count: "true" turns "or" on, the repeat changes nothing and is not
        // reported, and "FALSE" turns it back off.
        m.updateDataSource("Org", mapOf("org" to mapOf("b" to "true")))
        m.updateDataSource("Org", mapOf("org" to mapOf("b" to "true")))
        m.updateDataSource("Org", mapOf("org" to mapOf("b" to "FALSE")))
        assertEquals(listOf("or" to true, "or" to false), changes)
    }

    @Test
    fun flagsFromCache() {
        val cache = MemCache()
        val saver = manager(cache)
        saver.setDeveloperOverride("or", true)
        saver.updateDataSource("Gater", gates(false, true))
        val platform = object : PlatformAPI { override val cache = cache }

        val m = manager()
        // setup loads the saved values: the override makes "or" true, and the saved gate b makes
        // "lock" true, unlike the live update in the first test.
        m.setup(platform)
        assertTrue(m.value("or"))
        assertTrue(m.value("lock"))
        assertTrue(m.valueFromCache("or"))
        assertFalse(m.valueFromCache("missing"))

        saver.clearDeveloperOverrides()
        // A second setup keeps "or" true after the saved override is cleared; only
        // updateFlagsFromCache rereads it, giving false from gate a false and no org data.
        m.setup(platform)
        assertTrue(m.value("or"))
        m.updateFlagsFromCache()
        assertFalse(m.value("or"))
    }
}
