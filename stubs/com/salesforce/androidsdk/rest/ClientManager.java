// Stand-in for the Mobile SDK's ClientManager: hands out the RestClient of an account (kept per account until
// it is removed, e.g. on a token refresh or logout) and the unauthenticated client of the login server.
package com.salesforce.androidsdk.rest;

import android.os.Bundle;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

public class ClientManager {
    private final UserAccountManager userAccountManager;
    private final LoginOptions loginOptions;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Map<UserAccount, RestClient> restClients = new HashMap<>();
    private RestClient unauthenticatedClient;
    private String unauthenticatedUrl;

    public ClientManager(UserAccountManager userAccountManager, LoginOptions loginOptions) {
        this.userAccountManager = userAccountManager;
        this.loginOptions = loginOptions;
    }

    public RestClient peekRestClient() throws AccountInfoNotFoundException {
        return peekRestClient(userAccountManager.getCurrentUser());
    }

    public synchronized RestClient peekRestClient(UserAccount account) throws AccountInfoNotFoundException {
        if (account == null || account.getInstanceServer() == null) {
            throw new AccountInfoNotFoundException("No account info");
        }
        RestClient client = restClients.get(account);
        if (client == null) {
            ClientInfo info = new ClientInfo(URI.create(account.getInstanceServer()), account.getOrgId(),
                    account.getUserId(), account.getCommunityId(), account.getCommunityUrl());
            // The cached client keeps this token until removeRestClient. The SDK's RestClient
            // refreshes an expired token by itself, which the stub's client never does.
            client = new RestClient(info, account.getAuthToken(), httpClient);
            restClients.put(account, client);
        }
        return client;
    }

    /** A client without a token, resolving against the login URL. */
    public synchronized RestClient peekUnauthenticatedRestClient() {
        String url = loginOptions.getLoginUrl();
        if (unauthenticatedClient == null || !Objects.equals(url, unauthenticatedUrl)) {
            ClientInfo info = new ClientInfo(url == null ? null : URI.create(url), null, null, null, null);
            unauthenticatedClient = new RestClient(info, null, httpClient);
            unauthenticatedUrl = url;
        }
        return unauthenticatedClient;
    }

    /** Drops the account's client, so the next peek carries the account's current token. */
    public synchronized void removeRestClient(UserAccount account) {
        restClients.remove(account);
    }

    public static class AccountInfoNotFoundException extends Exception {
        public AccountInfoNotFoundException(String message) { super(message); }
    }

    /**
     * Only the login URL is kept here. The SDK's LoginOptions also carries the OAuth client id,
     * callback URL and scopes, and its asBundle writes those too.
     */
    public static class LoginOptions {
        private volatile String loginUrl;

        public LoginOptions(String loginUrl) { this.loginUrl = loginUrl; }

        public String getLoginUrl() { return loginUrl; }
        public void setLoginUrl(String loginUrl) { this.loginUrl = loginUrl; }

        public Bundle asBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("loginUrl", loginUrl);
            return bundle;
        }
    }
}
