/*
 * Declares the user-session contract: login and logout, token refresh, credential and user state,
 * flows for login status, auth key and session updates, and helpers that turn a path or URL into a
 * resolved or frontdoor URL.
 */
package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

interface UserManager {
    /**
     * By default, login clears cookies and does not ask for an app restart.
     */
    fun login(context: Context, appRestartNecessary: Boolean = false, clearCookies: Boolean = true)
    suspend fun logout(frontActivity: Activity? = null, showLoginPage: Boolean = true)
    suspend fun refresh()

    val jsonCredentials: JSONObject
    /**
     * Typed as mutable, so holders can set the ready flag as well as observe it.
     */
    val ready: MutableStateFlow<Boolean>
    val authState: AuthState
    val isLoggedIn: SharedFlow<Boolean>
    val user: User?
    val authKey: SharedFlow<String>
    val sessionUpdates: Flow<UserSessionInfo>

    fun retrieveAnalyticsManager(): SalesforceAnalyticsManager
    suspend fun awaitUserReady()
    suspend fun resolveUrl(path: String): String
    suspend fun getFrontdoorUrl(url: String): String
    val restClient: RestClient?
    fun startSessionUpdates()
    fun stopSessionUpdates()
}
