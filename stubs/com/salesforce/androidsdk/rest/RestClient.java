// Stand-in for the Mobile SDK's RestClient: carries an account's token and servers and sends requests
// (OkHttp) to its instance with the token as bearer.
package com.salesforce.androidsdk.rest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestClient {
    private final ClientInfo clientInfo;
    private final String authToken;
    private final OkHttpClient httpClient;

    public RestClient(ClientInfo clientInfo, String authToken, OkHttpClient httpClient) {
        this.clientInfo = clientInfo;
        this.authToken = authToken;
        this.httpClient = httpClient;
    }

    public String getAuthToken() { return authToken; }

    public ClientInfo getClientInfo() { return clientInfo; }

    public JSONObject getJSONCredentials() {
        try {
            return new JSONObject()
                    .put("accessToken", authToken)
                    .put("instanceUrl", clientInfo.instanceUrl == null ? null : clientInfo.instanceUrl.toString())
                    .put("orgId", clientInfo.orgId)
                    .put("userId", clientInfo.userId)
                    .put("communityId", clientInfo.communityId)
                    .put("communityUrl", clientInfo.communityUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a request and waits for its response (the caller closes it). path is resolved by
     * {@link ClientInfo#resolveUrl}; body may be null where the method allows it (GET, DELETE).
     */
    public Response sendSync(String method, String path, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(clientInfo.resolveUrl(path).toString())
                .method(method, body);
        if (authToken != null) request.header("Authorization", "Bearer " + authToken);
        return httpClient.newCall(request.build()).execute();
    }
}
