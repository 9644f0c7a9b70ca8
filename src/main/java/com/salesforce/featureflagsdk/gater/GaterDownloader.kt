/*
 * Fetches gate states from a REST endpoint and feeds them to a flag manager as the "Gater" data
 * source. loadFromNetwork builds a GET request and parses the JSON body into a map. It then either
 * retries once when the response flags transient errors, reports that error, or strips gates
 * marked with errors before handing the rest to the manager. The completion gets the parsed
 * response as received, not the filtered copy.
 */
package com.salesforce.featureflagsdk.gater

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.salesforce.featureflagsdk.FFSDKManager
import com.salesforce.mobile.extension.sdk.api.network.Network
import com.salesforce.mobile.extension.sdk.api.network.NetworkRequest

@SuppressWarnings("unused")
class GaterDownloader(
    val network: Network,
    private val sfApiVersion: String = "v49.0",
    private val mobileAppName: String? = null,
    private val mobileVersionClient: String? = null,
    private val mobileVersionOs: String? = null) {

    /**
     * Load all flags from /gates
     * @param manager - current manager
     * @param communityId - current community (optional)
     * @param completion - completion block
     */
    fun loadFromNetwork(
        manager: FFSDKManager?,
        communityId: String? = null,
        shouldRetryCallOnTransientNetworkError: Boolean = true,
        completion: (response: Map<String, Any?>?, error: Throwable?) -> Unit) {

        val request = createNetworkRequest(communityId)
        val mapper = jacksonObjectMapper()

        network.perform(request) { response, error ->
            val jsonResponse: Map<String, Any?>? = if (error != null) {
                completion(null, error)
                return@perform
            } else {
                response.body?.let {
                    mapper.readValue<Map<String, Any?>>(it)
                }
            }

            // A missing or empty body has no gates to apply; completion gets it as it is.
            if (jsonResponse == null || jsonResponse.isEmpty()) {
                completion(jsonResponse, null)
                return@perform
            }

            // A missing or non-true hasTransientErrors counts as no transient errors.
            if ((jsonResponse[HAS_TRANSIENT_ERRORS] as Boolean?) == true) {
                handleTransientErrors(
                    manager,
                    communityId,
                    shouldRetryCallOnTransientNetworkError,
                    jsonResponse,
                    completion)
            } else {
                // The filtered copy goes to the manager; error is null at this point because the
                // error branch already returned.
                val resultDict = removeErrors(jsonResponse)
                if (resultDict.isNotEmpty()) {
                    manager?.updateDataSource("Gater", resultDict) }
                completion(jsonResponse, error)
            }
        }
    }

    private fun createNetworkRequest(communityId: String?): NetworkRequest {
        // With communityId "abc" and the default version, the path becomes
        // /services/data/v49.0/connect/communities/abc/gates.
        val relativePath = if (communityId != null)
            "/services/data/$sfApiVersion/connect/communities/$communityId/gates"
        else
            "/services/data/$sfApiVersion/connect/gates"

        val queryParams = mutableMapOf<String, String>()
        // Each parameter is added only when set, so a downloader with no app details sends an
        // empty parameter map.
        mobileAppName?.let { queryParams["mobileAppName"] = it }
        mobileVersionClient?.let { queryParams["mobileVersionClient"] = it }
        mobileVersionOs?.let { queryParams["mobileVersionOS"] = it }

        return NetworkRequest(NetworkRequest.Method.GET, relativePath, queryParams)
    }

    internal fun handleTransientErrors(
        manager: FFSDKManager?,
        communityId: String? = null,
        shouldRetryCallOnTransientNetworkError: Boolean = true,
        jsonResponse: Map<String, Any?>,
        completion: (response: Map<String, Any?>?, error: Throwable?) -> Unit
    ) {

        if(shouldRetryCallOnTransientNetworkError){
            // The retry passes false, so a second transient response is reported instead of
            // retried; at most two requests are made.
            loadFromNetwork(manager, communityId, false, completion)
        } else {
            completion(jsonResponse, TransientErrorException(TRANSIENT_ERROR))
        }
    }

    class TransientErrorException(message: String) : Exception(message)

    companion object {

        const val TRANSIENT_ERROR = "TransientError"
        const val HAS_ERRORS = "hasErrors"
        const val HAS_TRANSIENT_ERRORS = "hasTransientErrors"
        const val IS_OPEN = "isOpen"
        const val GATES = "gates"

        /**
         * Returns a copy of the response whose gates map keeps only gates without hasErrors true.
         * For example, gates a={isOpen=true} and b={hasErrors=true} leave just a. Other top-level
         * keys are kept as they are.
         */
        fun removeErrors(response: Map<String, Any?>): Map<String, Any?> {
            if (response.isEmpty()) {
                return response
            }

            val resultDict: MutableMap<String, Any?> = response.toMutableMap()
            val modifiedGates = mutableMapOf<String, Any?>()

            @Suppress("UNCHECKED_CAST")
            val gates = response[GATES] as Map<String, Map<String, Boolean>>

            if (gates.isNotEmpty()) {
                gates.forEach { (gateName, gateValues) ->
                     if (gateValues?.get(HAS_ERRORS) != true) {
                         modifiedGates[gateName] = gateValues
                     }
                }
            }

            resultDict[GATES] = modifiedGates

            return resultDict
        }
    }
}
