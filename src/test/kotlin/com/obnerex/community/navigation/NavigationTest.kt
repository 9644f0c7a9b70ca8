/*
 * Tests NavFragmentManager: what the webview activity freezes it with, how tab indexes map to
 * fragments once an overflow tab is added, and the JSON form of NavBranding colours.
 */
package com.obnerex.community.navigation

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun theWebViewActivityFreezesASingleContext() = runBlocking {
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        val web = activity.supportFragmentManager.findFragmentById(R.id.web_container)
        val nav = activity.navFragmentManager
        // A lone webview fragment gives the SingleContext experience, and that fragment is first,
        // current and the only entry.
        assertTrue(nav.isReady() && nav.experience is Experience.SingleContext)
        assertSame(web, nav.first())
        assertSame(web, nav.current())
        assertEquals(listOf(web), nav.toList())
    }

    @Test
    fun overflowIsTheLastTabAndNotAWebView() = runBlocking {
        val main = CommunityWebViewFragment()
        val other = CommunityWebViewFragment().apply { arguments = bundleOf(CommunityWebViewFragment.MAIN_FRAGMENT to false) }
        val overflow = Fragment()
        // Freezing two tabs plus an overflow puts the overflow after them, at index 2.
        val nav = NavFragmentManager().apply { freeze(listOf(main, other), overflow) }
        assertEquals(2, (nav.experience as Experience.OverflowSupported).overflowIndex)
        assertSame(main, nav.first())
        nav.currentIdx = 1
        assertSame(other, nav.current())
        nav.currentIdx = 2
        // Index 2 is the overflow. It yields no web fragment, and isWebViewFragment is false.
        assertNull(nav.current())
        assertFalse(nav.isWebViewFragment())
    }

    @Test
    fun brandingColoursAsJson() {
        val json = """{"iconTintColor":"#112233","barTintColor":"#80AABBCC","barTransparency":true}"""
        val branding = Json.decodeFromString<NavBranding>(json)
        // "#112233" has no alpha and reads as opaque 0xFF112233. "#80AABBCC" keeps its 0x80 alpha.
        assertEquals(NavBranding(iconTintColor = 0xFF112233.toInt(), barTintColor = 0x80AABBCC.toInt(), barTransparency = true), branding)
        // Encoding writes the same text back: the opaque colour again has no alpha digits.
        assertEquals(json, Json.encodeToString(branding))
    }
}
