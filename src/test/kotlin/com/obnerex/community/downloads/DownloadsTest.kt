/*
 * Tests the webview activity's download manager. Covered here: downloads started by the page's
 * WebView, record files looked up by Salesforce id on a mock server, the prompt for logged-out
 * users, and the reset of hasDownloadStarted when the completion broadcast arrives. The server
 * routes only the 068A ContentVersion path; any other path gets a 404. The activity is built
 * lazily on first use of `manager`, which in the logged-in tests comes after logInAt.
 */
package com.obnerex.community.downloads

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.featureflags.logInAt
import com.obnerex.community.featureflags.serve
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.sfdcid.SfdcId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * The single route returns the file name and content type that the enqueue path reads for
     * 068A.
     */
    private val server = serve(
        "/services/data/v58.0/sobjects/ContentVersion/068A" to """{"PathOnClient":"report.pdf","ContentType":"application/pdf"}"""
    )
    private val activity by lazy { Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get() }
    private val manager get() = activity.downloadManager

    /**
     * Looks up the shadowed DownloadManager request by its id. In these tests the first enqueue
     * has id 0.
     */
    private fun enqueued(id: Long) =
        shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))

    @After
    fun stop() = server.shutdown()

    @Test
    fun theWebViewsDownloadListenerEnqueuesTheUrl() {
        val web = activity.supportFragmentManager.findFragmentById(R.id.web_container) as CommunityWebViewFragment
        // Calls the listener the fragment installed on its WebView. The arguments are the URL, the
        // user agent, a null content disposition, the mime type and a length of 9.
        shadowOf(web.engine).downloadListener.onDownloadStart("https://x.test/files/a.pdf", "ua", null, "application/pdf", 9)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://x.test/files/a.pdf", enqueued(0).uri.toString())
        // The title is the URL's last path segment.
        assertEquals("a.pdf", enqueued(0).title)
        runBlocking { assertTrue(manager.hasDownloadStarted.first()) }
    }

    @Test
    fun aRecordsFileIsEnqueuedWithTheBearerAndCompletionResetsTheStart() = runBlocking {
        logInAt(server)
        assertTrue(manager.enqueue(SfdcId("068A"), null))
        // The download URL is the ContentVersion path plus /VersionData, on the logged-in
        // account's instance.
        assertEquals(server.url("/services/data/v58.0/sobjects/ContentVersion/068A/VersionData").toString(), "${enqueued(0).uri}")
        assertEquals("report.pdf", enqueued(0).title)
        // The bearer value is the account's token, "tok", set by logInAt.
        assertEquals("Bearer tok", enqueued(0).requestHeaders.single { it.first == "Authorization" }.second)
        assertFalse(manager.shouldPromptForLogin.first())

        // The completion broadcast resets the flow asynchronously, so the test waits up to 5000 ms
        // for false.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        withTimeout(5000) { manager.hasDownloadStarted.first { !it } }
        // Makes runBlocking return Unit, because JUnit needs a void test method.
        Unit
    }

    @Test
    fun aLoggedOutUserIsPromptedToLogIn() = runBlocking {
        // With no user, enqueue fails, raises the login prompt flag and creates no DownloadManager
        // request.
        assertFalse(manager.enqueue(SfdcId("068A"), null))
        assertTrue(manager.shouldPromptForLogin.first())
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun unsupportedAndFailedLookupsReportFalse() = runBlocking {
        logInAt(server)
        // 001A is rejected. 068B has no route, so its lookup gets a 404. Neither failure leaves
        // the started flag set.
        assertFalse(manager.enqueue(SfdcId("001A"), null))
        assertFalse(manager.enqueue(SfdcId("068B"), null))
        assertFalse(manager.hasDownloadStarted.first())
        // a download after the failures is still reset by its completion
        assertTrue(manager.enqueue(SfdcId("068A"), null))
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        withTimeout(5000) { manager.hasDownloadStarted.first { !it } }
        Unit
    }
}
