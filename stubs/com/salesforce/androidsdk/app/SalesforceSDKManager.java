// Stand-in for the Mobile SDK's SalesforceSDKManager: the SDK's entry point, set up once by the app with its
// login activity; owns the account, client and admin-settings managers and logs the current account out.
package com.salesforce.androidsdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.config.AdminSettingsManager;
import com.salesforce.androidsdk.rest.ClientManager;

public class SalesforceSDKManager {
    private static volatile SalesforceSDKManager instance;

    private final Context context;
    private final Class<? extends Activity> loginActivityClass;
    private final UserAccountManager userAccountManager;
    private final ClientManager.LoginOptions loginOptions = new ClientManager.LoginOptions(null);
    private final ClientManager clientManager;
    private final AdminSettingsManager adminSettingsManager;
    private volatile boolean loggingOut;

    private SalesforceSDKManager(Context context, Class<? extends Activity> loginActivityClass) {
        this.context = context;
        this.loginActivityClass = loginActivityClass;
        this.userAccountManager = new UserAccountManager(context);
        this.clientManager = new ClientManager(userAccountManager, loginOptions);
        this.adminSettingsManager = new AdminSettingsManager(context);
    }

    public static void init(Context context, Class<? extends Activity> loginActivityClass) {
        Context app = context.getApplicationContext();
        instance = new SalesforceSDKManager(app != null ? app : context, loginActivityClass);
    }

    public static SalesforceSDKManager getInstance() {
        if (instance == null) throw new IllegalStateException("SalesforceSDKManager.init was not called");
        return instance;
    }

    public UserAccountManager getUserAccountManager() { return userAccountManager; }
    public ClientManager getClientManager() { return clientManager; }
    public AdminSettingsManager getAdminSettingsManager() { return adminSettingsManager; }
    public ClientManager.LoginOptions getLoginOptions() { return loginOptions; }
    public Class<? extends Activity> getLoginActivityClass() { return loginActivityClass; }
    public boolean isLoggingOut() { return loggingOut; }

    /** Forgets the current account and its client; with showLoginPage, starts the login activity. */
    public void logout(Activity frontActivity, boolean showLoginPage) {
        loggingOut = true;
        try {
            UserAccount account = userAccountManager.getCurrentUser();
            if (account != null) clientManager.removeRestClient(account);
            userAccountManager.setCurrentUser(null);
            // The login activity is started here directly.
            if (showLoginPage) {
                Context from = frontActivity != null ? frontActivity : context;
                Intent intent = new Intent(from, loginActivityClass);
                if (frontActivity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                from.startActivity(intent);
            }
        } finally {
            loggingOut = false;
        }
    }
}
