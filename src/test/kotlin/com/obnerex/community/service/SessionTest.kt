/*
 * Drives the app-wide user manager through a guest start, sign-in, sign-out and login under
 * Robolectric, and a separate manager through readiness and polling. Signing in means setting the
 * SDK account manager's current account. Each test then waits up to 5 seconds for the manager's
 * flows to follow, because they are not expected to update at once. The upgrade tests also use
 * testAccount and rely on two calls giving accounts that are equal by org, user and community id.
 */
package com.obnerex.community.service

import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
import android.os.Looper
import android.webkit.CookieManager
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.obnerex.community.awaitStartUpgrade
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Instance server of the test account; the expected REST, frontdoor and credential URLs below all
 * start with it.
 */
internal const val INSTANCE = "http://localhost:1"
internal const val COMMUNITY = "https://acme.example.com/s/"

/**
 * Arguments go in constructor order: token, instance server, org id, user id, community id,
 * community URL, extra OAuth values. Passing a null instance builds the account that
 * accountNotFoundStaysGuest expects to leave the user a guest.
 */
internal fun testAccount(instance: String? = INSTANCE) = UserAccount("TOKEN", instance, "00D1", "0051", "0DB1", COMMUNITY,
    mapOf("sidCookieName" to "sid", "cookie-clientSrc" to "src", "cookie-sid_Client" to "client"))

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    // These getters read the application and GlobalServices anew on each access instead of holding
    // a value in a field.
    private val app get() = RuntimeEnvironment.getApplication()
    private val um get() = GlobalServices.userManager
    private val accounts get() = GlobalServices.sdkManager.userAccountManager

    @Test
    fun guestThenTheAccountsUserThenLoggedOut() = runBlocking {
        assertEquals(User.Guest, um.user)
        assertNull(um.restClient.authToken)
        val account = testAccount()
        accounts.currentUser = account
        // Sign-in is seen asynchronously, so the test waits up to 5 seconds for the first true
        // login state.
        withTimeout(5000) { um.isLoggedIn.first { it } }
        um.refresh() // a later poll with the same user keeps the account's client
        assertEquals("TOKEN", withTimeout(5000) { um.authKey.first() })
        assertEquals("$INSTANCE/services/data", um.resolveUrl("services/data"))
        // The return path is URL-encoded, so "/s/" appears as %2Fs%2F after the token.
        assertEquals("$INSTANCE/secur/frontdoor.jsp?&sid=TOKEN&retURL=%2Fs%2F&display=touch", um.getFrontdoorUrl("/s/"))
        assertEquals(INSTANCE, um.jsonCredentials.getString("instanceUrl"))
        // SalesforceAnalyticsManager keeps one instance per org, user and community key, here
        // 00D1_0051_0DB1, so the manager's must be that same object.
        assertSame(SalesforceAnalyticsManager.getInstance(account), um.retrieveAnalyticsManager())

        // A session cookie is planted so the test can check that logout removes the community's
        // cookies.
        CookieManager.getInstance().setCookie(COMMUNITY, "sid=TOKEN")
        um.logout()
        assertEquals(User.Guest, um.user)
        assertFalse(um.isLoggedIn.value)
        assertNull(accounts.currentUser)
        assertNull(CookieManager.getInstance().getCookie(COMMUNITY))
        assertEquals(CommunitiesLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun loginStartsTheSdkLoginActivity() {
        um.login(app, appRestartNecessary = true)
        // Runs what is queued on the main looper, so an activity start posted there is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CommunitiesLoginActivity::class.java.name, intent.component?.className)
        // The flags must equal exactly these two; any further flag fails the check.
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_REORDER_TO_FRONT, intent.flags)
        assertTrue(intent.getBooleanExtra("com.obnerex.community.navigation.restartNecessary", false))
    }

    @Test
    fun readinessWaitsForTheFirstRefreshAndPollingLastsWhileACollectorRemains() = runBlocking {
        awaitStartUpgrade()
        // A fresh manager is built so that earlier use of the shared manager cannot have already
        // made it ready.
        val manager = CommunityUserManager(GlobalServices.sdkManager, GlobalServices.logger, GlobalServices.markerScope)
        val waiting = async { manager.awaitUserReady() }
        // Yielding lets the async block start; with no collector of sessionUpdates yet, readiness
        // must still be pending.
        yield()
        assertFalse(waiting.isCompleted)
        val first = launch(Dispatchers.Default) { manager.sessionUpdates.collect {} }
        val second = launch(Dispatchers.Default) { manager.sessionUpdates.collect {} }
        // Readiness is expected once collecting begins.
        withTimeout(5000) { waiting.await() }
        // With one collector cancelled and one left, a later account change must still reach
        // isLoggedIn, showing that polling continues.
        first.cancelAndJoin()
        accounts.currentUser = testAccount()
        withTimeout(5000) { manager.isLoggedIn.first { it } }
        second.cancel()
    }

    @Test
    fun accountNotFoundStaysGuest() = runBlocking {
        // An account without an instance server; refresh must leave the user a guest.
        accounts.currentUser = testAccount(instance = null)
        um.refresh()
        assertEquals(User.Guest, um.user)
        assertFalse(um.isLoggedIn.value)
    }
}
