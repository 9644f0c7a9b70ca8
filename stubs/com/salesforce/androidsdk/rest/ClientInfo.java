// Stand-in for the Mobile SDK's ClientInfo: the servers and ids of a client's account; resolves paths
// against the instance URL.
package com.salesforce.androidsdk.rest;

import java.net.URI;
import java.util.Objects;

public class ClientInfo {
    final URI instanceUrl;
    final String orgId, userId, communityId, communityUrl;

    public ClientInfo(URI instanceUrl, String orgId, String userId, String communityId, String communityUrl) {
        this.instanceUrl = instanceUrl;
        this.orgId = orgId;
        this.userId = userId;
        this.communityId = communityId;
        this.communityUrl = communityUrl;
    }

    /** An absolute URL stays as it is; a path is resolved against the instance URL. */
    public URI resolveUrl(String path) {
        URI uri = URI.create(path);
        if (uri.isAbsolute() || instanceUrl == null) return uri;
        String base = instanceUrl.toString();
        return URI.create(base.endsWith("/") ? base : base + "/").resolve(uri);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ClientInfo)) return false;
        ClientInfo that = (ClientInfo) other;
        return Objects.equals(instanceUrl, that.instanceUrl) && Objects.equals(orgId, that.orgId)
                && Objects.equals(userId, that.userId) && Objects.equals(communityId, that.communityId)
                && Objects.equals(communityUrl, that.communityUrl);
    }

    @Override
    public int hashCode() { return Objects.hash(instanceUrl, orgId, userId, communityId, communityUrl); }
}
