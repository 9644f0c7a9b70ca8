// Stand-in for the Mobile SDK's PushMessaging: registers an account for push; each step is recorded per
// account in the app's preferences.
package com.salesforce.androidsdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.salesforce.androidsdk.accounts.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PushMessaging {
    private PushMessaging() {}

    /**
     * The SDK's register and unregister reach Firebase Cloud Messaging and the org. Here each only
     * appends a step name to the app's preferences.
     */
    public static void register(Context context, UserAccount account) { record(context, account, "register"); }

    /**
     * isLastAccount is ignored in this stub.
     */
    public static void unregister(Context context, UserAccount account, boolean isLastAccount) {
        record(context, account, "unregister");
    }

    public static void clearRegistrationInfo(Context context, UserAccount account) { record(context, account, "clear"); }

    /** The account's steps in order: "register", "unregister", "clear". */
    public static List<String> getRecords(Context context, UserAccount account) {
        String steps = prefs(context).getString(account.getCommunityLevelFilenameSuffix(), "");
        return steps.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(steps.split(",")));
    }

    private static synchronized void record(Context context, UserAccount account, String step) {
        List<String> steps = getRecords(context, account);
        steps.add(step);
        prefs(context).edit().putString(account.getCommunityLevelFilenameSuffix(), TextUtils.join(",", steps)).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push_messaging", Context.MODE_PRIVATE);
    }
}
