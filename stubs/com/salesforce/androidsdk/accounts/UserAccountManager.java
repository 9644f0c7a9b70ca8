// Stand-in for the Mobile SDK's UserAccountManager: holds the current account, which the login flow sets
// and logout clears; kept on the device, so it outlasts the process as the SDK's accounts do.
package com.salesforce.androidsdk.accounts;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserAccountManager {
    private static final String CURRENT = "current";
    private final SharedPreferences prefs;
    private volatile UserAccount currentUser;

    public UserAccountManager(Context context) {
        prefs = context.getSharedPreferences("sdk_accounts", Context.MODE_PRIVATE);
        currentUser = read(prefs.getString(CURRENT, null));
    }

    /** The signed-in account, or null. */
    public UserAccount getCurrentUser() { return currentUser; }

    /** Sets the signed-in account (null clears it), as the login and logout flows do. */
    public void setCurrentUser(UserAccount account) {
        currentUser = account;
        try {
            prefs.edit().putString(CURRENT, account == null ? null : new JSONObject()
                    .put("authToken", account.getAuthToken()).put("instanceServer", account.getInstanceServer())
                    .put("orgId", account.getOrgId()).put("userId", account.getUserId())
                    .put("communityId", account.getCommunityId()).put("communityUrl", account.getCommunityUrl())
                    .put("oauth", new JSONObject(account.getAdditionalOauthValues())).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UserAccount read(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json), oauth = o.getJSONObject("oauth");
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = oauth.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, oauth.getString(key));
            }
            return new UserAccount(o.optString("authToken", null), o.optString("instanceServer", null),
                    o.optString("orgId", null), o.optString("userId", null), o.optString("communityId", null),
                    o.optString("communityUrl", null), values);
        } catch (JSONException e) {
            return null;
        }
    }
}
