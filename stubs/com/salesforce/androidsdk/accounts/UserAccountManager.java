// Stand-in for the Mobile SDK's UserAccountManager: holds the current account, which the login flow sets
// and logout clears.
package com.salesforce.androidsdk.accounts;

public class UserAccountManager {
    private volatile UserAccount currentUser;

    /** The signed-in account, or null. */
    public UserAccount getCurrentUser() { return currentUser; }

    /** Sets the signed-in account (null clears it), as the login and logout flows do. */
    public void setCurrentUser(UserAccount account) { currentUser = account; }
}
