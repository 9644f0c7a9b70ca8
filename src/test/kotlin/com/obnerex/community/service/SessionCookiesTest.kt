/*
 * Tests the sid cookie helpers: which cookies setCookies writes for the community URL, which
 * navigation item URLs also get cookies, when nothing is set, and when the __Secure-has-sid cookie
 * is added. The first test needs the navigation file written and installed, and the start upgrade
 * awaited, before the current user is set and setCookies runs.
 */
package com.obnerex.community.service

import com.obnerex.community.awaitStartUpgrade
import com.obnerex.community.until
import android.webkit.CookieManager
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.DrawerManager
import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionCookiesTest {
    /**
     * The reduced account is the form the direct helper calls take.
     */
    private val account = testAccount().asReducedUserAccount()

    @Test
    fun setCookiesSetsTheSidCookiesForTheCommunityAndSameDomainNavigation() {
        val news = "https://acme.example.com/news"
        // One menu item shares the community's domain and one does not. The file is written before
        // the drawer manager installs it.
        File(GlobalServices.application.filesDir, DrawerManager.NAVIGATION_FILE)
            .writeText("""{"menuItems":[{"targetUrl":"$news"},{"targetUrl":"https://other.example.org/x"}]}""")
        GlobalServices.drawerManager.install()
        awaitStartUpgrade()
        GlobalServices.sdkManager.userAccountManager.currentUser = testAccount()
        // setCookies runs on BackgroundScope. Polling until it completes means await returns at
        // once.
        val set = BackgroundScope.async { GlobalServices.userManager.setCookies() }
        until { set.isCompleted }
        assertTrue(runBlocking { set.await() })
        // The community gets sid from the token, plus the clientSrc and sid_Client cookies.
        assertEquals("sid=TOKEN; clientSrc=src; sid_Client=client", CookieManager.getInstance().getCookie(COMMUNITY))
        // Only the same-domain item and its origin get cookies. The other.example.org item is left
        // out.
        assertEquals(setOf(news, "https://acme.example.com"), addCookiesForNaviItems(account).map { it.url }.toSet())
    }

    @Test
    fun noCookiesWithoutTokenOrCommunityUrl() = runBlocking {
        // A missing token or community URL sets nothing and returns false.
        assertFalse(setSidCookies(account.copy(authToken = null)))
        assertFalse(setSidCookies(account.copy(communityUrl = null)))
        assertNull(CookieManager.getInstance().getCookie(COMMUNITY))
    }

    @Test
    fun hasSidCookieOnlyForLwr() {
        // __Secure-has-sid is absent by default. It appears once the facade's servers section has
        // lwr true.
        fun hasSid() = setSidCookiesForUri(account, COMMUNITY).any { it.key == "__Secure-has-sid" }
        assertFalse(hasSid())
        // A minimal facade with empty sections, apart from the community URL and the lwr flag.
        GlobalServices.facade = FacadeCompat(jacksonObjectMapper().readValue(
            """{"servers":{"communityUrl":"$COMMUNITY","lwr":true},"auth":{},"ailtn":{},"push":{},"branding":{},"crashes":{},"securitySDK":{}}"""))
        assertTrue(hasSid())
    }
}
