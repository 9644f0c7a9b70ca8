// Stand-in for the Mobile SDK's SalesforceAnalyticsManager: one per account and community (and one for
// guests); the instrumentation events sent to it go nowhere.
package com.salesforce.androidsdk.analytics;

import com.salesforce.androidsdk.accounts.UserAccount;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SalesforceAnalyticsManager {
    private static final Map<String, SalesforceAnalyticsManager> INSTANCES = new HashMap<>();

    private SalesforceAnalyticsManager() {}

    public static SalesforceAnalyticsManager getInstance(UserAccount account) {
        return getInstance(account, account.getCommunityId());
    }

    public static SalesforceAnalyticsManager getInstance(UserAccount account, String communityId) {
        if (account.getOrgId() == null || account.getUserId() == null) {
            throw new IllegalArgumentException("Not a signed-in account");
        }
        return instance(account.getOrgId() + "_" + account.getUserId() + "_" + communityId);
    }

    public static SalesforceAnalyticsManager getUnauthenticatedInstance() { return instance(""); }

    private static synchronized SalesforceAnalyticsManager instance(String key) {
        return INSTANCES.computeIfAbsent(key, k -> new SalesforceAnalyticsManager());
    }

    public void addEvent(JSONObject event) {}
}
