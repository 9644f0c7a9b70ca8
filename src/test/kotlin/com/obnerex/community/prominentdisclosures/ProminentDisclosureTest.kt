/*
 * Helpers shared with the permission tests, plus tests of the prominent disclosure queue. `start`
 * builds the webview activity and idles. `shown` reads the Compose semantics texts of the
 * disclosure fragment, and `tap` invokes the click action of the node carrying a given label. A
 * disclosure asked for while another is showing waits, and appears after the visible one is
 * dismissed and time passes.
 */
package com.obnerex.community.prominentdisclosures

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Advances the main looper clock by the given time, 100 ms by default, running any tasks that fall
 * due.
 */
fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun start(): CommunitiesWebviewActivity =
    Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get().also { idle() }

fun CommunitiesWebviewActivity.disclosure() =
    supportFragmentManager.findFragmentById(R.id.disclosure_container) as ProminentDisclosureFragment

/**
 * The fragment's view holds a Compose root as its first child. Its merged semantics nodes carry
 * the texts and click actions.
 */
private fun CommunitiesWebviewActivity.nodes() =
    ((disclosure().view as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)

/** The texts the disclosure shows, when it is visible. */
fun CommunitiesWebviewActivity.shown(): List<String> = if (!disclosure().isVisible) emptyList() else
    nodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

fun CommunitiesWebviewActivity.tap(label: Int) {
    // Takes the first node whose texts include the label's string. It throws if there is none, or
    // if the node has no click action.
    nodes().first { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == getString(label) } }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

@RunWith(RobolectricTestRunner::class)
class ProminentDisclosureTest {
    @Test
    fun startShowsNotificationDisclosureAndContinueRequestsIt() {
        val activity = start()
        // Expected order: header, usage text, Continue, then Ask me later.
        assertEquals(listOf(R.string.pd_post_notifications_header, R.string.pd_post_notifications_usage_default,
            R.string.pd_continue, R.string.pd_ask_me_later).map(activity::getString), activity.shown())
        activity.tap(R.string.pd_continue)
        assertEquals(activity.postNotificationsPermission.code(), shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(activity.disclosure().isVisible)
        // After Continue the notification permission is requested, the fragment hides and
        // disclosuresInAction turns false.
        assertFalse(GlobalServices.prominentDisclosureManager.disclosuresInAction.value)
    }

    @Test
    fun busyDisclosureIsQueuedAndReplayedAfterTheLastOne() {
        val activity = start()
        // A camera request while the notification disclosure shows does not replace it.
        GlobalServices.prominentDisclosureManager.showDisclosureFor(activity.cameraPermission)
        assertTrue(activity.shown().contains(activity.getString(R.string.pd_post_notifications_header)))
        activity.tap(R.string.pd_ask_me_later)
        assertEquals(emptyList<String>(), activity.shown())
        // After the dismissal, waiting 5000 ms lets the queued camera disclosure appear, and
        // disclosures are again in action.
        idle(5000)
        assertTrue(activity.shown().contains(activity.getString(R.string.pd_camera_header)))
        assertTrue(GlobalServices.prominentDisclosureManager.disclosuresInAction.value)
    }

    @Test
    fun aReplayWhileAnotherDisclosureShowsKeepsTheQueue() {
        val activity = start()
        val manager = GlobalServices.prominentDisclosureManager
        manager.showDisclosureFor(activity.cameraPermission)
        activity.tap(R.string.pd_ask_me_later)
        // A second request and two dismissals, each followed by a wait, still end with the camera
        // disclosure shown.
        manager.showDisclosureFor(activity.postNotificationsPermission)
        idle(5000)
        activity.tap(R.string.pd_ask_me_later)
        idle(5000)
        assertTrue(activity.shown().contains(activity.getString(R.string.pd_camera_header)))
    }
}
