// Stand-in for the Mobile SDK's UserAccount: one signed-in account (token, servers, ids and the additional
// OAuth values), kept in and rebuilt from a Bundle. Two accounts are the same user when their ids match.
package com.salesforce.androidsdk.accounts;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UserAccount {
    private static final String AUTH_TOKEN = "authToken", INSTANCE_SERVER = "instanceServer", ORG_ID = "orgId",
            USER_ID = "userId", COMMUNITY_ID = "communityId", COMMUNITY_URL = "communityUrl",
            ADDITIONAL_OAUTH_VALUES = "additionalOauthValues";

    private final String authToken, instanceServer, orgId, userId, communityId, communityUrl;
    private final Map<String, String> additionalOauthValues = new HashMap<>();

    public UserAccount(String authToken, String instanceServer, String orgId, String userId, String communityId,
                       String communityUrl, Map<String, String> additionalOauthValues) {
        this.authToken = authToken;
        this.instanceServer = instanceServer;
        this.orgId = orgId;
        this.userId = userId;
        this.communityId = communityId;
        this.communityUrl = communityUrl;
        if (additionalOauthValues != null) this.additionalOauthValues.putAll(additionalOauthValues);
    }

    public UserAccount(Bundle bundle) {
        this(get(bundle, AUTH_TOKEN), get(bundle, INSTANCE_SERVER), get(bundle, ORG_ID), get(bundle, USER_ID),
                get(bundle, COMMUNITY_ID), get(bundle, COMMUNITY_URL), null);
        Bundle values = bundle == null ? null : bundle.getBundle(ADDITIONAL_OAUTH_VALUES);
        if (values != null) for (String key : values.keySet()) additionalOauthValues.put(key, values.getString(key));
    }

    private static String get(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getString(key);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(AUTH_TOKEN, authToken);
        bundle.putString(INSTANCE_SERVER, instanceServer);
        bundle.putString(ORG_ID, orgId);
        bundle.putString(USER_ID, userId);
        bundle.putString(COMMUNITY_ID, communityId);
        bundle.putString(COMMUNITY_URL, communityUrl);
        Bundle values = new Bundle();
        for (Map.Entry<String, String> e : additionalOauthValues.entrySet()) values.putString(e.getKey(), e.getValue());
        bundle.putBundle(ADDITIONAL_OAUTH_VALUES, values);
        return bundle;
    }

    public String getAuthToken() { return authToken; }
    public String getInstanceServer() { return instanceServer; }
    public String getOrgId() { return orgId; }
    public String getUserId() { return userId; }
    public String getCommunityId() { return communityId; }
    public String getCommunityUrl() { return communityUrl; }
    public Map<String, String> getAdditionalOauthValues() { return new HashMap<>(additionalOauthValues); }

    /** Names the files of this user in this community: _orgId_userId[_communityId]. */
    public String getCommunityLevelFilenameSuffix() {
        return "_" + orgId + "_" + userId + (communityId == null ? "" : "_" + communityId);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UserAccount)) return false;
        UserAccount that = (UserAccount) other;
        return Objects.equals(orgId, that.orgId) && Objects.equals(userId, that.userId)
                && Objects.equals(communityId, that.communityId);
    }

    @Override
    public int hashCode() { return Objects.hash(orgId, userId, communityId); }
}
