// Stand-in for the Mobile SDK's AdminSettingsManager: the connected-app settings stored for each account.
// setPrefs is how an account's settings are seeded, as the login flow would, in the same way as
// UserAccountManager.setCurrentUser.
package com.salesforce.androidsdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.salesforce.androidsdk.accounts.UserAccount;

import java.util.HashMap;
import java.util.Map;

public class AdminSettingsManager {
    private final Context context;

    public AdminSettingsManager(Context context) { this.context = context; }

    public Map<String, String> getPrefs(UserAccount account) {
        Map<String, String> settings = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs(account).getAll().entrySet()) {
            settings.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return settings;
    }

    /** Replaces the account's stored settings. */
    public void setPrefs(Map<String, String> settings, UserAccount account) {
        SharedPreferences.Editor editor = prefs(account).edit().clear();
        for (Map.Entry<String, String> e : settings.entrySet()) editor.putString(e.getKey(), e.getValue());
        editor.commit();
    }

    private SharedPreferences prefs(UserAccount account) {
        return context.getSharedPreferences("admin_prefs" + account.getCommunityLevelFilenameSuffix(),
                Context.MODE_PRIVATE);
    }
}
