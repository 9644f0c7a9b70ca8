/*
 * Tests the gate downloader against a scripted network. It covers the request path and query, how
 * the JSON reply is handed back, which gates reach a flag manager, the retry on a transient error,
 * and passing on a network failure. Each callback result is collected in results as a response and
 * error pair.
 */
package com.salesforce.featureflagsdk.gater

import com.salesforce.featureflagsdk.manager
import com.salesforce.mobile.extension.sdk.api.network.Network
import com.salesforce.mobile.extension.sdk.api.network.NetworkRequest
import com.salesforce.mobile.extension.sdk.api.network.NetworkResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/**
 * Answers each request with the reply at the index of the requests made so far. A Throwable
 * becomes an error with a null body, and anything else is cast to a String body. A request beyond
 * the queued replies throws an index error.
 */
class QueueNetwork(private vararg val replies: Any) : Network {
    val requests = mutableListOf<NetworkRequest>()
    override fun perform(request: NetworkRequest, completion: (response: NetworkResponse, error: Throwable?) -> Unit) {
        val reply = replies[requests.size]
        requests += request
        if (reply is Throwable) completion(NetworkResponse(null), reply) else completion(NetworkResponse(reply as String), null)
    }
}

class GaterDownloaderTest {
    private val results = mutableListOf<Pair<Map<String, Any?>?, Throwable?>>()

    @Test
    fun requestPathAndQuery() {
        val net = QueueNetwork("{}", "{}")
        GaterDownloader(net).loadFromNetwork(null) { r, e -> results += r to e }
        // The API version, app name and OS version go into the path and query; with a community
        // id, the gates are fetched under that community.
        GaterDownloader(net, "v60.0", "app", mobileVersionOs = "15").loadFromNetwork(null, "0DB1") { r, e -> results += r to e }
        assertEquals("/services/data/v49.0/connect/gates", net.requests[0].path)
        assertEquals(emptyMap<String, String>(), net.requests[0].queryParams)
        assertEquals("/services/data/v60.0/connect/communities/0DB1/gates", net.requests[1].path)
        assertEquals(mapOf("mobileAppName" to "app", "mobileVersionOS" to "15"), net.requests[1].queryParams)
        // an empty body still answers, with nothing to apply
        assertEquals(listOf(emptyMap<String, Any?>() to null, emptyMap<String, Any?>() to null), results)
    }

    @Test
    fun gatesWithErrorsDropped() {
        val m = manager()
        // Gate b carries hasErrors, so it is not applied: "or" turns true from gate a, while
        // "lock", which reads gate b, stays false. The reply passed back still holds both gates.
        val net = QueueNetwork("""{"gates":{"a":{"isOpen":true},"b":{"isOpen":true,"hasErrors":true}}}""")
        GaterDownloader(net).loadFromNetwork(m) { r, e -> results += r to e }
        assertTrue(m.value("or"))
        assertFalse(m.value("lock"))
        val (response, error) = results.single()
        assertEquals(setOf("a", "b"), (response!!["gates"] as Map<*, *>).keys)
        assertNull(error)
    }

    @Test
    fun transientErrorRetriedOnce() {
        // Two transient replies are queued: exactly one retry is expected, then the
        // TransientErrorException is reported once.
        val net = QueueNetwork("""{"hasTransientErrors":true}""", """{"hasTransientErrors":true}""")
        GaterDownloader(net).loadFromNetwork(null) { r, e -> results += r to e }
        assertEquals(2, net.requests.size)
        assertTrue(results.single().second is GaterDownloader.TransientErrorException)
    }

    @Test
    fun networkErrorPassedOn() {
        val failure = IOException("offline")
        // The failure is passed on as it is, with no response.
        GaterDownloader(QueueNetwork(failure)).loadFromNetwork(null) { r, e -> results += r to e }
        assertEquals(listOf(null to failure), results)
    }
}
