/*
 * Tests permission flows in the webview activity, reusing the disclosure helpers start, shown, tap
 * and idle. Covered here: the camera disclosure before the page's file chooser, contacts depending
 * on the facade, the notification grant, deny and rationale paths, and the connected app setting.
 * The facade is rebuilt from the facade.yaml asset after a text edit, so a test can change one
 * value. System permission results are simulated by calling onRequestPermissionsResult directly
 * and idling.
 */
package com.obnerex.community.permissions

import com.obnerex.community.logIn
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.prominentdisclosures.idle
import com.obnerex.community.prominentdisclosures.shown
import com.obnerex.community.prominentdisclosures.start
import com.obnerex.community.prominentdisclosures.tap
import com.obnerex.community.service.ConnectedAppSettings.Companion.SETTINGS_PATH
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun grant(vararg names: String) = shadowOf(app).grantPermissions(*names)

    /**
     * The edit runs on the raw YAML text before it is parsed, so a string replace changes one
     * setting.
     */
    private fun facade(edit: (String) -> String) =
        FacadeCompat(YAMLMapper().registerKotlinModule().readValue(edit(app.assets.open("facade.yaml").reader().readText())))

    /**
     * Feeds the result back under the permission's own request code and names, then idles so
     * follow-up UI is posted.
     */
    private fun CommunitiesWebviewActivity.answer(permission: Permission, result: Int) {
        onRequestPermissionsResult(permission.code(), permission.name().toTypedArray(), intArrayOf(result))
        idle()
    }

    /**
     * Null when no dialog was shown, or when the latest one is already dismissed.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun CommunitiesWebviewActivity.openFileChooser(picked: MutableList<Uri>) {
        val web = (supportFragmentManager.findFragmentById(R.id.web_container) as CommunityWebViewFragment).engine!!
        // The callback collects the picked URIs. A null result adds nothing.
        web.webChromeClient!!.onShowFileChooser(web, { picked += it.orEmpty() }, Params)
        idle()
    }

    private fun chooserOf(activity: CommunitiesWebviewActivity) =
        shadowOf(activity).nextStartedActivityForResult.intent.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }

    /**
     * Checks that the dialog message matches the resource, then presses its positive button.
     */
    private fun tapDialog(message: Int) = dialog()!!.run {
        assertEquals(context.getString(message), findViewById<TextView>(android.R.id.message)!!.text)
        getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Minimal chooser parameters: open mode, no accept types, no capture.
     */
    private object Params : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf<String>()
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun cameraDisclosureThenResultCompletesThePagesFileChooser() {
        // Notifications are granted up front. The disclosure then checked is the camera one, shown
        // with the facade's first user permission text.
        grant(POST_NOTIFICATIONS)
        val activity = start()
        val picked = mutableListOf<Uri>()
        activity.openFileChooser(picked)
        assertTrue(activity.shown().contains(GlobalServices.facade.userPermissions[0].description))
        activity.tap(R.string.pd_continue)
        assertEquals(activity.cameraPermission.code(), shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answer(activity.cameraPermission, PERMISSION_GRANTED)
        val chooser = chooserOf(activity)
        val photo = Uri.parse("content://media/photo/1")
        // The chooser's result is passed to the page's callback, so the photo URI reaches
        // `picked`.
        shadowOf(activity).receiveResult(chooser, RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked)
    }

    @Test
    fun cameraSkipWithDefaultTextStillOpensTheChooser() {
        grant(POST_NOTIFICATIONS)
        // Blanking the camera description makes the disclosure fall back to the default string
        // resource.
        GlobalServices.facade = facade { it.replace(Regex("description: Take.*"), "description: ''") }
        val activity = start()
        activity.openFileChooser(mutableListOf())
        assertTrue(activity.shown().contains(activity.getString(R.string.pd_camera_usage_default)))
        activity.tap(R.string.pd_ask_me_later)
        // Ask me later records CAMERA in the skipped prefs, and the chooser still opens.
        assertTrue(app.getSharedPreferences(BaseStandardPermission.SKIPPED_PREFS, 0).contains(CAMERA))
        chooserOf(activity)
    }

    @Test
    fun contactsOnlyWhenTheFacadeNamesIt() {
        assertTrue(getContactsPermissionIfPresentInFacade() is ContactsPermission)
        // Cutting the YAML before "  CONTACTS" drops that entry and everything after it, which
        // gives a NoOpPermission.
        assertTrue(getContactsPermissionIfPresentInFacade(facade { it.substringBefore("  CONTACTS") }) is NoOpPermission)
    }

    @Test
    fun delayedPushRegistrationShowsNoNotificationDisclosure() {
        // With push registration delayed, start shows no disclosure.
        GlobalServices.facade = facade { it.replace("IsSet: false", "IsSet: true") }
        assertEquals(emptyList<String>(), start().shown())
    }

    @Test
    fun notificationsGrantedOrAlreadyGrantedTurnOnPush() {
        val activity = start()
        // A grant shows a toast and enables push. Requesting again while already granted shows a
        // second toast, for a count of 2.
        activity.answer(activity.postNotificationsPermission, PERMISSION_GRANTED)
        assertEquals(activity.getString(R.string.post_notifications_granted), ShadowToast.getTextOfLatestToast())
        assertTrue(GlobalServices.marketingCloudManager.pushEnabled)
        grant(POST_NOTIFICATIONS)
        activity.postNotificationsPermission.request(activity)
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun notificationsDeniedOffersTheAppSettings() {
        val activity = start()
        // A denial with no rationale shows a dialog. Its positive button opens this app's details
        // page in system settings.
        activity.answer(activity.postNotificationsPermission, PERMISSION_DENIED)
        tapDialog(R.string.dismissible_redirect_to_app_settings_content)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun notificationsRationaleAsksAgain() {
        val activity = start()
        // With the rationale flag set, a denial shows the usage text. Confirming requests
        // POST_NOTIFICATIONS again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        activity.answer(activity.postNotificationsPermission, PERMISSION_DENIED)
        tapDialog(R.string.pd_post_notifications_usage_default)
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun connectedAppSettingFromTheNetworkFirstThenTheCachedAdminSettings() {
        // The settings path answers 500, 500, then 200 in that order. Every other path answers
        // 404.
        val codes = ArrayDeque(listOf(500, 500, 200))
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"disable_post_notification":"false"}""")
                .setResponseCode(if (request.path == SETTINGS_PATH) codes.removeFirst() else 404)
        }
        val account = UserAccount("token", server.url("/").toString(), "org", "user", null, null, null)
        logIn(account)
        // The cached admin setting says TRUE, while the network body says "false".
        GlobalServices.sdkManager.adminSettingsManager.setPrefs(mapOf("DISABLE_POST_NOTIFICATION" to "TRUE"), account)
        val activity = start()
        val notifications = activity.postNotificationsPermission
        // With the cached TRUE in force, the disclosure stays hidden and a denial brings no
        // dialog. After idling, a second call shows the notification disclosure.
        GlobalServices.prominentDisclosureManager.showDisclosureFor(notifications)
        assertEquals(emptyList<String>(), activity.shown())
        activity.answer(notifications, PERMISSION_DENIED)
        assertEquals(null, dialog())
        GlobalServices.prominentDisclosureManager.showDisclosureFor(notifications)
        idle()
        assertTrue(activity.shown().contains(activity.getString(R.string.pd_post_notifications_header)))
        server.shutdown()
    }
}
