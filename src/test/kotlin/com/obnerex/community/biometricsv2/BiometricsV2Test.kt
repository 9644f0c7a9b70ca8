/*
 * Robolectric tests that drive the biometrics v2 flow from a launched activity. Each test logs in
 * a stub account, sets admin prefs and the BiometricsV2 developer override, and launches the
 * webview or login activity. It then works the dialogs and the shadow biometric prompt, and checks
 * the stored global data and the started intents. Every launched controller is kept in `started`
 * so the @After hook can pause and stop it. The main looper is idled after clicks and prompt
 * errors so that posted callbacks run before the assertions. `until` polls for state that is
 * written asynchronously, such as the enrollment status.
 */
package com.obnerex.community.biometricsv2

import com.obnerex.community.logIn
import com.obnerex.community.until
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus.DENIED
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceFailureType.HARDWARE_NOT_AVAILABLE
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceFailureType.NOT_CONFIGURED
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Biometrics v2 (job 10) and its alert dialogs (job 12), from the app's start. */
@RunWith(RobolectricTestRunner::class)
class BiometricsV2Test {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = GlobalServices.sdkManager
    private val started = mutableListOf<ActivityController<*>>()
    /**
     * Re-extracts the shadow of the BiometricManager system service on each read. Tests use it to
     * change what the device reports before the code under test queries it.
     */
    private val biometrics get() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    /**
     * The feature override and the account's admin prefs are set before logIn is called. With no
     * pairs the prefs map is empty, which the first test treats as the PIN fallback being allowed.
     */
    private fun login(vararg prefs: Pair<String, String>, v2: Boolean = true) {
        GlobalServices.featureFlags.manager.setDeveloperOverride("BiometricsV2", v2)
        val account = UserAccount("t", "http://localhost:9", "o", "u", "c", "http://localhost:9/c", null)
        sdk.adminSettingsManager.setPrefs(mapOf(*prefs), account)
        logIn(account)
    }

    /**
     * setup() runs the create, start and resume steps. The optional intent lets a test replay an
     * intent that something else started.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).setup().also { started += it }.get()

    @After
    fun stopActivities() = started.forEach { it.pause().stop() }

    /**
     * Blocks the test thread for the first value the global data flow emits, giving the current
     * snapshot.
     */
    private fun data() = runBlocking { GlobalServices.globalData.data.first() }
    /**
     * Throws if no dialog has been shown or if the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun text(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()
    /**
     * Idles the main looper after the click so that work posted by the button handler has run
     * before the next assertion, such as a new dialog or a new prompt.
     */
    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * The !! makes a test fail at once when no prompt is open.
     */
    private fun prompt() = ShadowBiometricPrompt.getCurrentPrompt()!!
    private fun nextStarted() = shadowOf(app).nextStartedActivity
    /**
     * ERROR_LOCKOUT ends the current prompt session with an error. In these tests that is what
     * brings up the failed-attempt dialog.
     */
    private fun lockOut() {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherOffersEnrollmentAndRecordsTheAnswer() {
        login()
        val web = launch(CommunitiesWebviewActivity::class.java)
        // Both conditions are polled together, because the show count in global data is written
        // asynchronously after the dialog appears.
        until { ShadowDialog.getLatestDialog() != null && data().biometricsV2EnrollmentDialogShowCount == 1 }
        assertEquals("Use biometrics such as your fingerprint or face to log in to Community faster.", text(android.R.id.message))
        assertEquals("Don't Allow", dialog().getButton(BUTTON_NEGATIVE).text)
        click(BUTTON_POSITIVE)
        until { data().enrolledInBiometricsV2Status == ACCEPTED }
        // with the PIN fallback (no admin setting) the device credential is allowed and no cancel button shows
        assertEquals("Confirm it's you with biometrics", prompt().title)
        // With no admin setting, the prompt allows biometrics or the device credential. When the
        // credential is allowed, no negative button is set.
        assertEquals(BIOMETRIC_WEAK or DEVICE_CREDENTIAL, prompt().allowedAuthenticators)
        assertNull(prompt().negativeButtonText)
        // Once an answer is recorded, the view model no longer asks for the enrollment dialog.
        assertFalse(runBlocking { web.viewModel.shouldShowBiometricsV2EnrollmentDialog() })
    }

    @Test
    fun deniedEnrollmentSkipsTheOwnerCheck() {
        login()
        launch(CommunitiesWebviewActivity::class.java)
        until { ShadowDialog.getLatestDialog() != null }
        click(BUTTON_NEGATIVE)
        until { data().enrolledInBiometricsV2Status == DENIED }
        // Denying enrollment records DENIED and opens no prompt at all.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun lifecycleGoesToTheObserverOfTheFlagAndTheOwnerUnlocks() {
        // v2 off: the fallback verifies the owner and the legacy observer locks on its admin setting
        login("ENABLE_BIOMETRIC_LOGIN" to "true", v2 = false)
        // `started` is empty here, so launch puts this controller at index 0, and removeAt(0)
        // hands it back. The test then manages its lifecycle itself: it is stopped below and
        // restarted later.
        val web = started.run { launch(CommunitiesWebviewActivity::class.java); removeAt(0) }
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // With v2 off, the lock is an intent for the login activity, and the v2 dialogs stay
        // hidden.
        assertEquals(CommunitiesLoginActivity::class.java.name, nextStarted().component?.className)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        web.pause().stop()

        // v2 on: the v2 observer locks for a user who accepted, whatever the admin setting
        login()
        // Accepted enrollment is written straight to global data, bypassing the dialog, so only
        // the observer's reaction is under test.
        runBlocking { BiometricsV2Repository(GlobalServices.globalData).persistBiometricsV2Enrollment(true) }
        // Restarting the same controller fires the lifecycle again. Adding it back to `started`
        // lets @After stop it.
        started += web.start().resume()
        var lock: Intent? = null
        // Reading nextStartedActivity consumes the intent, so the first non-null one is captured
        // and kept.
        until { nextStarted()?.also { lock = it } != null }
        // Launching the login activity with the captured intent makes it run as the observer
        // started it.
        val login = launch(CommunitiesLoginActivity::class.java, lock)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        // A successful authentication unlocks by finishing the login activity.
        assertTrue(login.isFinishing)
    }

    @Test
    fun serviceAndDialogsOnlyForLoggedInUsersAndReadinessFollowsTheDevice() {
        // Launched before anyone logs in, so the checks below start with no user.
        val web = launch(CommunitiesWebviewActivity::class.java)
        GlobalServices.featureFlags.manager.setDeveloperOverride("BiometricsV2", true)
        // With no logged-in user there is no service and the dialog handler is the no-op one, even
        // though the flag is on.
        assertNull(CommunitiesBiometricsService.getInstance(web))
        assertTrue(BiometricsV2DialogHandlerProvider.getInstance(web, null) is NoOpBiometricsV2DialogHandler)
        login(v2 = false)
        // A logged-in user with the flag off still gets no service. Turning the flag on next makes
        // one available.
        assertNull(CommunitiesBiometricsService.getInstance(web))
        GlobalServices.featureFlags.manager.setDeveloperOverride("BiometricsV2", true)
        val service = CommunitiesBiometricsService.getInstance(web)!!
        val answers = mutableListOf<Any?>()
        // Records the failure's type when there is one, otherwise the boolean result.
        fun ready() = service.isBiometricsReady(null) { ok, failure -> answers += failure?.type ?: ok }
        ready()
        biometrics.setCanAuthenticate(false)
        ready()
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        ready()
        // Default shadow device gives true. canAuthenticate false gives HARDWARE_NOT_AVAILABLE. No
        // enrolled biometrics gives NOT_CONFIGURED.
        assertEquals(listOf(true, HARDWARE_NOT_AVAILABLE, NOT_CONFIGURED), answers)
    }

    @Test
    fun enrollmentWithoutBiometricsOpensSecuritySettings() {
        login()
        // Set before launch, so accepting enrollment finds no enrolled biometrics.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        launch(CommunitiesWebviewActivity::class.java)
        until { ShadowDialog.getLatestDialog() != null }
        click(BUTTON_POSITIVE)
        // Accepting without biometrics shows a second dialog. Its positive button opens the system
        // security settings.
        assertEquals("Set up biometrics", text(androidx.appcompat.R.id.alertTitle))
        click(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted().action)
    }

    @Test
    fun failedAttemptsWithoutFallbackOfferTryAgainAndCancel() {
        // With the fallback turned off, the prompt offers only weak biometrics plus a Cancel
        // button.
        login("ENABLE_BIOMETRIC_LOGIN_FALLBACK" to "false")
        launch(CommunitiesLoginActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Cancel", prompt().negativeButtonText)
        assertEquals(BIOMETRIC_WEAK, prompt().allowedAuthenticators)
        // misses leave the prompt open; once it ends after them, the dialog comes
        repeat(4) { ShadowBiometricPrompt.failCurrentSessionOnce() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        lockOut()
        assertEquals("Biometrics not recognized", text(androidx.appcompat.R.id.alertTitle))
        // The neutral button switches to the passcode, so it is hidden when there is no fallback.
        assertFalse(dialog().getButton(BUTTON_NEUTRAL).isShown)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // try again: a new prompt, and its failure brings the dialog back; cancel closes it
        click(BUTTON_POSITIVE)
        lockOut()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        click(BUTTON_NEGATIVE)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun failedDialogOffersThePasscodeWithFallback() {
        login()
        launch(CommunitiesLoginActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        repeat(4) { ShadowBiometricPrompt.failCurrentSessionOnce() }
        lockOut()
        // With the fallback allowed, the neutral button replaces the biometric prompt with a
        // device-credential-only prompt.
        click(BUTTON_NEUTRAL)
        assertEquals("Confirm it's you with your passcode", prompt().title)
        assertEquals(DEVICE_CREDENTIAL, prompt().allowedAuthenticators)
    }
}
