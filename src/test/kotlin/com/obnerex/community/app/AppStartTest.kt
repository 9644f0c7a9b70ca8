/*
 * Starts the app under Robolectric and checks the start's state: the application class, a ready
 * user manager with a guest user, and loaded feature flags; it then builds the webview activity
 * and asserts its web fragment last loaded the facade's community URL.
 */
package com.obnerex.community.app

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.model.User
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start, as the README's start command runs it: prints what the launcher shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsTheFacadeCommunity() {
        assertTrue(RuntimeEnvironment.getApplication() is CommunitiesApp)
        assertTrue(GlobalServices.userManager.ready.value)
        assertEquals(User.Guest, GlobalServices.userManager.user)
        assertTrue(GlobalServices.featureFlags.flags.isNotEmpty())

        // setup() runs create, start and resume, so the fragments are attached before the lookups.
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        val web = activity.supportFragmentManager.findFragmentById(R.id.web_container) as CommunityWebViewFragment
        val url = shadowOf(web.engine).lastLoadedUrl
        // !! fails the test when no fragment fills the disclosure container.
        val disclosure = activity.supportFragmentManager.findFragmentById(R.id.disclosure_container)!!
        println("Launcher shows: $url (prominent disclosure showing: ${disclosure.isVisible})")
        assertEquals(GlobalServices.facade.communityUrl, url)
    }
}
