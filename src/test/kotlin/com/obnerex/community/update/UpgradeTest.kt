/*
 * Checks what app start does when the stored version code is 900, equal to the running one, or 0.
 * SeededApp prepares the device state in onCreate and then runs the presenter's startup. Each test
 * picks its subclass with @Config, so the seeding happens before the test body. The tests then
 * wait for a visible effect, either the presaved sid cookie or a logged-out state, because the
 * upgrade work finishes in the background.
 */
package com.obnerex.community.update

import android.app.Application
import android.webkit.CookieManager
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.CommunitiesAppPresenter
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.until
import com.obnerex.community.service.COMMUNITY
import com.obnerex.community.service.testAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.push.PushMessaging
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The app starting on a device that last ran version [prior], signed in, with the biometrics dialog shown 3 times. */
open class SeededApp(private val prior: Int) : Application() {
    override fun onCreate() {
        super.onCreate()
        // commit writes synchronously, so the presenter started at the end of onCreate sees the
        // seeded version.
        getSharedPreferences("upgrade", MODE_PRIVATE).edit().putInt("versionCode", prior).commit()
        // The SDK is initialised before its account manager is used to set the signed-in account.
        SalesforceSDKManager.init(this, CommunitiesLoginActivity::class.java)
        SalesforceSDKManager.getInstance().userAccountManager.currentUser = testAccount()
        // Seeds the persisted global data with a dialog count of 3, which the higher-version test
        // expects reset to 0.
        File(filesDir, "global_data.pb").outputStream()
            .use { GlobalData.newBuilder().setBiometricsV2EnrollmentDialogShowCount(3).build().writeTo(it) }
        // A cookie expected to survive only when the version is unchanged.
        CookieManager.getInstance().setCookie(COMMUNITY, "old=1")
        CommunitiesAppPresenter(this).onCreate()
    }
    class Before91 : SeededApp(0)
    /**
     * Equal seeds 910, the value the Higher test expects stored after handling, so it sees no
     * version change; Higher seeds the lower 900 and Before91 seeds 0.
     */
    class Equal : SeededApp(910)
    class Higher : SeededApp(900)
}

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val app get() = GlobalServices.application
    // Robolectric's cookie store is not thread-safe: a read racing the app's background writes is retried
    private val cookies: String get() = runCatching { CookieManager.getInstance().getCookie(COMMUNITY) }.getOrNull().orEmpty()
    /**
     * Waits up to 5 seconds for global data whose count equals count, or for any value when count
     * is null, and returns that count. A count that is never reached ends in a timeout.
     */
    private fun dialogCount(count: Int? = null) = runBlocking {
        withTimeout(5000) { GlobalServices.globalData.data.first { count == null || it.biometricsV2EnrollmentDialogShowCount == count } }
            .biometricsV2EnrollmentDialogShowCount
    }

    /** The cookies are pre-saved once the upgrade is handled. */
    private fun awaitUpgradeHandled() = until { "sid=" in cookies }

    @Test
    @Config(application = SeededApp.Higher::class)
    fun higherVersionClearsSessionCookiesReRegistersPushAndResetsTheDialogCount() {
        awaitUpgradeHandled()
        assertFalse("old=1" in cookies)
        // A fresh testAccount() equals the seeded account by ids, so it looks up the same push
        // records; the order unregister, clear, register is expected.
        assertEquals(listOf("unregister", "clear", "register"), PushMessaging.getRecords(app, testAccount()))
        assertEquals(0, dialogCount(0))
        // After handling, the stored version code is expected to be 910.
        assertEquals(910, app.getSharedPreferences("upgrade", 0).getInt("versionCode", 0))
    }

    @Test
    @Config(application = SeededApp.Equal::class)
    fun equalVersionChangesNothing() {
        awaitUpgradeHandled()
        assertTrue("old=1" in cookies)
        assertEquals(emptyList<String>(), PushMessaging.getRecords(app, testAccount()))
        // With no count given, the first value read is taken, which must still be the seeded 3.
        assertEquals(3, dialogCount())
    }

    @Test
    @Config(application = SeededApp.Before91::class)
    fun fromBefore91LogsTheUserOut() {
        // Waits for the shared user manager to report logged out.
        runBlocking { withTimeout(5000) { GlobalServices.userManager.isLoggedIn.first { !it } } }
        assertNull(GlobalServices.sdkManager.userAccountManager.currentUser)
    }
}
