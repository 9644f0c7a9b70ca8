package com.obnerex.community.service

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.security.CommunitySecurity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * This keeps the current user, its RestClient and the ready and logged-in flags in sync with the
 * SDK account. It does so by polling in refreshSessionLoop while session updates are being
 * collected.
 */
internal open class CommunityUserManager(
    private val sdkManager: SalesforceSDKManager,
    private val logger: Logger,
    private val markerScope: MarkerScope<GlobalMarker>,
    val clearCookiesManager: ClearCookiesManager =
        ClearCookiesManagerImpl(logger, markerScope)
) : UserManager {

    private var started = false
    private var refreshJob: Job? = null
    private val collectors = AtomicInteger()

    private val emptyJson = JSONObject("{}")

    private val sessionUpdatesState =
        MutableStateFlow<UserSessionInfo?>(
            null
        )

    private val tokenRefreshService = TokenRefreshServiceImpl(sdkManager)

    override val ready = MutableStateFlow(false)

    @Deprecated(
        "This method is intended for limited internal usage; do not use it to access an analytics manager!"
    )
    val analyticsManager = MutableStateFlow<SalesforceAnalyticsManager?>(null)

    override val isLoggedIn = MutableStateFlow(false)

    override val user: User
        get() = sessionUpdatesState.value?.user ?: User.Guest

    /**
     * Guest sessions with no auth token are skipped. With replay 1, a late subscriber gets the
     * last token seen.
     */
    override val authKey =
        sessionUpdatesState.filterNotNull()
            .mapNotNull { sessionInfo -> sessionInfo.restClient?.authToken }
            .shareIn(BackgroundScope, SharingStarted.Lazily, replay = 1)

    override val authState
        get() = when {
            // Logging out takes priority, so a user who is still recorded as logged in reports
            // LoggingOut.
            sdkManager.isLoggingOut -> AuthState.LoggingOut
            user is User.LoggedIn -> AuthState.IsLoggedIn
            else -> AuthState.NotLoggedIn
        }

    override suspend fun refresh() = withContext(BackgroundScope.coroutineContext) {
        refreshUserSessionInfo()
    }

    private suspend fun refreshUserSessionInfo() {
        markerScope.start(GlobalMarker.SessionRefresh)

        // currentUser can throw. A logged-in user then falls back to the account stored in its
        // bundle, and a guest gets null.
        var currentAccount = withContext(BackgroundScope.coroutineContext) {
            try {
                sdkManager.userAccountManager.currentUser
            } catch (ignore: Throwable) {
                when (user) {
                    is User.Guest -> null

                    // fall back to the account recorded in the user model
                    is User.LoggedIn -> UserAccount((user as? User.LoggedIn)?.bundle)
                }
            }
        }

        val bundle = currentAccount?.toBundle() ?: Bundle()

        val sessionInfo = sessionUpdatesState.value

        // If the last refresh recorded the same user and we are ready,
        // no new RestClient is looked up.
        val userIsTheSame =
            currentAccount == (sessionInfo?.user as? User.LoggedIn)?.bundle?.let { UserAccount(it) }

        val (restClient, clientInfo) =
            when {
                // user is same so we
                // ignore the update
                userIsTheSame && ready.value == true -> sessionInfo?.restClient to sessionInfo?.restClient?.clientInfo

                // no account, so the unauthenticated client is used
                currentAccount == null -> {
                    logger.i("User is guest")

                    val restClient = sdkManager.clientManager.peekUnauthenticatedRestClient()
                    val clientInfo = restClient?.clientInfo
                    restClient to clientInfo
                }

                else -> {
                    try {
                        val restClient = sdkManager.clientManager.peekRestClient(currentAccount)
                        val clientInfo = restClient?.clientInfo
                        logger.i("User is logged in")
                        restClient to clientInfo
                    } catch (ignore: ClientManager.AccountInfoNotFoundException) {
                        // the account could not be found,
                        // so the user is treated as a guest
                        val restClient = sdkManager.clientManager.peekUnauthenticatedRestClient()
                        val clientInfo = restClient?.clientInfo
                        logger.i("User is guest")

                        markerScope.mark(GlobalMarker.SessionAccountNotFound)
                        // Clearing the account sends the update below down the logged-out path. A
                        // missing account is then treated the same as no account.
                        currentAccount = null
                        restClient to clientInfo
                    }
                }
            }

        // Before the first refresh, ready is false, so the first pass always publishes a session.
        // Later passes publish only when the client or its clientInfo differs from the recorded
        // one, or when isLoggedIn disagrees with the account (e.g. after setCookies recorded it).
        val clientInfoIsUnchanged =
            ready.value == true &&
                restClient == sessionInfo?.restClient &&
                clientInfo == sessionInfo?.restClient?.clientInfo &&
                isLoggedIn.value == (currentAccount != null)

        if (!clientInfoIsUnchanged) {
            logger.i("Client info has changed")

            if (currentAccount == null) {
                setUserToLoggedOut(newRestClient = restClient)
            } else {
                val user =
                    User.LoggedIn(currentAccount.communityLevelFilenameSuffix, bundle)

                val userSessionInfo =
                    UserSessionInfo(
                        user = user,
                        restClient = restClient
                    )

                InternalBridgeJsInterface.setDeviceAttributes(userSessionInfo.user)
                sessionUpdatesState.emit(userSessionInfo)
                analyticsManager.emit(SalesforceAnalyticsManager.getInstance(currentAccount))
                isLoggedIn.emit(true)
            }
        }

        // ready turns true only after the first session has been emitted. Anyone waiting on it
        // therefore sees a populated session.
        if (!ready.value) {
            ready.emit(true)
        }

        markerScope.end(GlobalMarker.SessionRefresh)
    }

    /**
     * Causes the [UserManager] to treat the current user as being logged out.
     *
     * This updates [sessionUpdatesState]
     * to have the current user as [User.Guest]
     *
     * This clears any cached cookies.
     *
     * This call is used during log out,
     * or when no current user account is available
     */
    internal suspend fun setUserToLoggedOut(
        newRestClient: RestClient? = sdkManager.clientManager.peekUnauthenticatedRestClient()
    ) {
        // Device attributes are updated before the session is emitted, so observers of the session
        // see matching attributes.
        InternalBridgeJsInterface.setDeviceAttributes(User.Guest)
        sessionUpdatesState.emit(UserSessionInfo(user = User.Guest, restClient = newRestClient))
        analyticsManager.emit(SalesforceAnalyticsManager.getUnauthenticatedInstance())
        clearCookiesManager.clearAllCookies()
        isLoggedIn.emit(false)
    }

    override suspend fun awaitUserReady() {
        ready.first { it }
    }

    suspend fun setCookies(): Boolean {
        return try {
            // With no account there is nothing to set cookies for, so the method reports false
            // without refreshing the token.
            if (sdkManager.userAccountManager.currentUser == null) return false

            val restClient = withContext(BackgroundScope.coroutineContext) {
                updateRestClientAndUser()
            }

            sdkManager.userAccountManager.currentUser?.let { userAccount ->
                if (userAccount.authToken != null && restClient != null) {
                    withContext(AppScope.coroutineContext) {
                        val reducedUserAccount =
                            sdkManager.userAccountManager.currentUser.asReducedUserAccount()
                        setSidCookies(reducedUserAccount)
                    }
                }
            }

            markerScope.mark(GlobalMarker.SessionRefresh)

            true
        } catch (e: Throwable) {
            logger.i("Session Cookies failed", e)

            markerScope.markError(
                GlobalMarker.SessionCookiesFailed
            )

            false
        }
    }

    private suspend fun refreshSessionLoop(interval: Long = USER_REFRESH_TIME) {
        // The started flag keeps a second loop from running alongside one that is already polling.
        if (started) return
        started = true

        // stopSessionUpdates clears started, so an uncancelled loop exits after its current delay.
        while (started) {
            logger.i("Checking if user state has changed")

            refreshUserSessionInfo()

            delay(interval)
        }
    }

    // Polling stops when the last collector of session updates stops.
    override val sessionUpdates get() = sessionUpdatesState.filterNotNull()
        .onStart {
            collectors.incrementAndGet()
            startSessionUpdates()
        }
        .onCompletion {
            if (collectors.decrementAndGet() == 0) stopSessionUpdates()
        }

    // A running loop is kept, so that stopSessionUpdates cancels the loop that polls.
    @Synchronized
    override fun startSessionUpdates() {
        refreshJob = refreshJob?.takeIf { it.isActive } ?: BackgroundScope.launch { refreshSessionLoop() }
    }

    @Synchronized
    override fun stopSessionUpdates() {
        started = false

        refreshJob?.cancel()
        refreshJob = null
    }

    override suspend fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        // This suspends until some refresh has recorded a session.
        val sessionUpdate = sessionUpdatesState.filterNotNull().first()
        if(sessionUpdate.user is User.LoggedIn) {
            logger.i("The user is about to be logged out.")
            CommunitySecurity.cleanSession(sessionUpdate.user)
            sdkManager.logout(frontActivity, showLoginPage)
            // The SDK logout runs first. The local state then becomes guest, with the
            // unauthenticated client, and the cookies are cleared.
            setUserToLoggedOut()
            logger.i("The user is logged out. They may see the login activity now.")
        }
        else{
            // A guest has no SDK session to end, so only the cookies are cleared.
            clearCookiesManager.clearAllCookies()
        }
    }

    override fun login(context: Context, appRestartNecessary: Boolean, clearCookies: Boolean) {
        logger.i("The login activity is about to be started.")
        AppScope.launch {
            if(clearCookies) {
                clearCookiesManager.clearSessionCookies()
            }
            val bundle = Bundle()
            val loginOptionsBundle: Bundle = sdkManager.loginOptions.asBundle()
            val intent = Intent(context, SalesforceSDKManager.getInstance().loginActivityClass)
            if (context !is Activity) {
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK. REORDER_TO_FRONT brings an existing login screen forward
                // instead of creating another one.
                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            if (appRestartNecessary) {
                intent.putExtra("com.obnerex.community.navigation.restartNecessary", true)
            }
            intent.putExtras(loginOptionsBundle)
            bundle.putParcelable(
                AccountManager.KEY_INTENT,
                intent
            )
            context.startActivity(intent)
            logger.i("The login activity should be starting.")
        }
    }


    /**
     * With no session or client, the path is returned unchanged.
     */
    override suspend fun resolveUrl(path: String) =
        sessionUpdatesState.value
            ?.restClient
            ?.clientInfo
            ?.resolveUrl(path)?.toString() ?: path

    /**
     * Builds the frontdoor URL that opens [url] with the current user's session.
     */
    override suspend fun getFrontdoorUrl(url: String): String {
        val userAccount = sdkManager.userAccountManager.currentUser
        var sid: String? = null
        val instanceServer =
            try {
                // A null currentUser throws here. The catch then uses url as the server and leaves
                // sid null, and OkHttp adds a null sid as a parameter with no value.
                sid = userAccount.authToken
                userAccount.instanceServer
            } catch (ignore: Throwable) {
                logger.w("Failed to get instanceUrl from client, using user")
                url
            }
        // The URL gets the sid, retURL and display=touch parameters. If the server string does not
        // parse, url is returned unchanged.
        return "$instanceServer/secur/frontdoor.jsp?".toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("sid", sid)
            ?.addQueryParameter("retURL", url)
            ?.addQueryParameter("display", "touch")
            ?.build()
            ?.toString() ?: url
    }

    override val jsonCredentials: JSONObject get() =
        if (user is User.LoggedIn)
            /**
             * Guests always receive the same shared empty JSON object.
             */
            msdkGetRestClient().getJSONCredentials()
        else
            emptyJson

    /**
     * Retrieve an instance of [SalesforceAnalyticsManager].
     * If no user is logged in, this method will
     * return the unauthenticated instance of it.
     *
     * If the current user is somehow not valid
     * (calling [UserAccount.communityId]
     * or [SalesforceAnalyticsManager.getInstance] fails),
     * this method will return the unauthenticated instance of it.
     */
    override fun retrieveAnalyticsManager() =
        when (val user = user) {
            is User.LoggedIn -> UserAccount(user.bundle).let { userAccount ->
                try {
                    SalesforceAnalyticsManager.getInstance(userAccount, userAccount.communityId)
                } catch (ignore: Throwable) {
                    SalesforceAnalyticsManager.getUnauthenticatedInstance()
                }
            }

            is User.Guest -> SalesforceAnalyticsManager.getUnauthenticatedInstance()
        }

    /**
     * Returns the [RestClient] of the current session.
     *
     * If there is no session yet, a guest session
     * with a newly looked up [RestClient] is recorded.
     */
    override val restClient: RestClient get() {
        // A session is recorded only when none exists yet, using the current user and a freshly
        // looked-up client. tryEmit on a MutableStateFlow always succeeds.
        return user.let { user ->
            sessionUpdatesState.value
                ?: UserSessionInfo(
                    user = user,
                    restClient = msdkGetRestClient()
                ).also { userSessionInfo ->
                    sessionUpdatesState.tryEmit(userSessionInfo)
                }
        }.restClient ?: msdkGetRestClient()
    }

    /**
     * This is keyed on the recorded user rather than the SDK account. Any failure looking up the
     * account's client falls back to the unauthenticated client.
     */
    private fun msdkGetRestClient(): RestClient =
        when (user) {
            // we must use the user here because the user may be null
            // per the [UserAccountManager.getCurrentUser] method
            is User.Guest -> {
                sdkManager.clientManager.peekUnauthenticatedRestClient()
            }

            else -> {
                // TODO: It is possible that the account in our user
                //  and the account in the SDK mismatch.
                //  We should consider what RestClient we should use to respond
                //  should these accounts be different and whether the MSDK will
                //  handle fixing that on its own
                val currentAccount = sdkManager.userAccountManager.currentUser
                try {
                    sdkManager.clientManager.peekRestClient(currentAccount)
                } catch (ignore: Throwable) {
                    sdkManager.clientManager.peekUnauthenticatedRestClient()
                }
            }
        }

    @Suppress("UsePropertyAccessSyntax")
    private fun updateRestClientAndUser(): RestClient? {
        // The token is refreshed before the lookup, so the RestClient found below carries the
        // refreshed token.
        tokenRefreshService.refreshToken()

        val currentAccount = sdkManager.userAccountManager.currentUser

        return if (currentAccount != null) {
            try {
                val restClient = sdkManager.clientManager.peekRestClient()
                // This is a plain function, so value is assigned directly instead of calling emit.
                sessionUpdatesState.value =
                    UserSessionInfo(
                        user =
                            User.LoggedIn(
                                currentAccount.communityLevelFilenameSuffix,
                                currentAccount.toBundle()
                            ),
                        restClient = restClient
                    )

                restClient
            } catch (ignore: ClientManager.AccountInfoNotFoundException) {
                // When the account's client info is missing, null is returned and the recorded
                // session is left as it was.
                logger.i("User is logged out")
                null
            }
        } else null
    }
}
