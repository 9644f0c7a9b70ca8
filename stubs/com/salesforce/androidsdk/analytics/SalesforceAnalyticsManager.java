// Stand-in for the Mobile SDK's SalesforceAnalyticsManager: one per account and community (and one for
// guests), collecting the instrumentation events sent to it (the newest MAX_EVENTS).
package com.salesforce.androidsdk.analytics;

import com.salesforce.androidsdk.accounts.UserAccount;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesforceAnalyticsManager {
    public static final int MAX_EVENTS = 500;
    private static final Map<String, SalesforceAnalyticsManager> INSTANCES = new HashMap<>();

    private final List<JSONObject> events = new ArrayList<>();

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

    public synchronized void addEvent(JSONObject event) {
        events.add(event);
        if (events.size() > MAX_EVENTS) events.remove(0);
    }

    public synchronized List<JSONObject> getEvents() { return new ArrayList<>(events); }
}
