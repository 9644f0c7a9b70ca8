/*
 * Provides helpers shared by other test files: `serve` for a routed mock server and `logInAt` for
 * a logged-in account. The test here checks that gates fetched from that server at login appear as
 * switches on the developer info screen. It also checks that toggling a switch stores a developer
 * override that wins over the gate.
 */
package com.obnerex.community.featureflags

import com.obnerex.community.logIn
import com.obnerex.community.until
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.children
import com.google.android.material.switchmaterial.SwitchMaterial
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.CommunityDevInfoActivity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A local server answering each path with its body, and 404 otherwise. */
internal fun serve(vararg routes: Pair<String, String>) = MockWebServer().apply {
    // Matches the exact request path, including any query string, against the routes.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            routes.toMap()[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
    }
}

/** Puts an account on [server] in place as the login flow would, and refreshes the session. */
internal fun logInAt(server: MockWebServer) =
    logIn(UserAccount("tok", server.url("/").toString(), "00D1", "0051", "0DB1", server.url("/s").toString(), null))

@RunWith(RobolectricTestRunner::class)
class FeatureFlagScreenTest {
    @Test
    fun gatesLoadedAtLoginShowAsSwitchesAndAToggleOverrides() {
        // The gate key community.biometricsV2 is expected to appear under the flag name
        // BiometricsV2.
        val gates = """{"gates":{"community.biometricsV2":{"isOpen":true}}}"""
        // `use` shuts the server down once the flag has been loaded. Fetching the gates is
        // asynchronous, hence the polling.
        serve("/services/data/v49.0/connect/communities/0DB1/gates" to gates).use { server ->
            logInAt(server)
            until { GlobalServices.featureFlags.isEnabled("BiometricsV2") }
        }
        val activity = Robolectric.buildActivity(CommunityDevInfoActivity::class.java).setup().get()
        // Expected layout: the content view holds a ScrollView, which holds a LinearLayout of
        // switches.
        val list = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
            .getChildAt(0) as LinearLayout
        val rows = list.children.map { it as SwitchMaterial }.toList()
        assertEquals(listOf("BiometricsV2" to true), rows.map { "${it.text}" to it.isChecked })

        // Clicking the checked switch stores a false override. isEnabled then reports false even
        // though the gate is open.
        rows[0].performClick()
        assertEquals(false, GlobalServices.featureFlags.manager.getDeveloperOverride("BiometricsV2"))
        assertEquals(false, GlobalServices.featureFlags.isEnabled("BiometricsV2"))
    }
}
