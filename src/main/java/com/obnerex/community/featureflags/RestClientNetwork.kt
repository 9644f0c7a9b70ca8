/*
 * Adapts the flag SDK's network requests to the user's REST client. Each request runs on the
 * background scope, so perform returns at once and completion is called later from that coroutine.
 */
package com.obnerex.community.featureflags

import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.androidsdk.rest.RestClient
import com.salesforce.mobile.extension.sdk.api.network.Network
import com.salesforce.mobile.extension.sdk.api.network.NetworkRequest
import com.salesforce.mobile.extension.sdk.api.network.NetworkResponse
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException

/** The platform [Network] over the user's REST client; requests run in the background. */
class RestClientNetwork(private val restClient: RestClient) : Network {
    override fun perform(request: NetworkRequest, completion: (response: NetworkResponse, error: Throwable?) -> Unit) {
        BackgroundScope.launch {
            // Resolves the path against the instance URL, then appends each query parameter, which
            // OkHttp URL-encodes.
            val url = restClient.clientInfo.resolveUrl(request.path).toString().toHttpUrl().newBuilder().apply {
                request.queryParams.forEach { (name, value) -> addQueryParameter(name, value) }
            }.build()
            try {
                restClient.sendSync(request.method.name, url.toString(), null).use {
                    val body = it.body?.string()
                    // A non-2xx response still passes its body, together with an IOException
                    // naming the status code.
                    completion(NetworkResponse(body), if (it.isSuccessful) null else IOException("HTTP ${it.code}"))
                }
            } catch (e: IOException) {
                // A transport failure reports a null body along with the exception.
                completion(NetworkResponse(null), e)
            }
        }
    }
}
