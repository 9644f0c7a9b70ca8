/*
 * Tests the biometrics service under Robolectric. Readiness follows the shadow BiometricManager's
 * status. The device-owner check opens a LauncherActivity whose biometric prompt is driven through
 * ShadowBiometricPrompt. Callback results land in answer, which is not reset between calls, so a
 * later check sees the last answer until a new one arrives.
 */
package com.salesforce.nimbus.plugin.biometricsservice

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.biometric.BiometricPrompt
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BiometricsServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = BiometricsService(app, null)
    private var answer: Pair<Boolean, BiometricsServiceFailure?>? = null

    /**
     * Returns answer right after the call, so it expects the readiness callback to run before
     * isBiometricsReady returns.
     */
    private fun ready(): Pair<Boolean, BiometricsServiceFailure?>? {
        service.isBiometricsReady(null) { ok, failure -> answer = ok to failure }
        return answer
    }

    @Test
    fun readinessFollowsTheBiometricManager() {
        val manager = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        assertEquals(true to null, ready())
        // A shadow that cannot authenticate should map to HARDWARE_NOT_AVAILABLE.
        manager.setCanAuthenticate(false)
        assertEquals(BiometricsServiceFailureType.HARDWARE_NOT_AVAILABLE, ready()?.second?.type)
        // the shadow answers a set authenticator type as the status
        manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        assertEquals(BiometricsServiceFailureType.NOT_CONFIGURED, ready()?.second?.type)
    }

    @Test
    fun deviceOwnerCheckReportsThePromptResult() {
        // Starts the check, builds the launched LauncherActivity from its intent and idles the
        // main looper so the prompt is up.
        fun prompt(): LauncherActivity {
            service.checkUserIsDeviceOwner(null) { ok, failure -> answer = ok to failure }
            val activity = Robolectric.buildActivity(LauncherActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }
        val first = prompt()
        // a rejected attempt leaves the prompt open and the task unanswered
        ShadowBiometricPrompt.failCurrentSessionOnce()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(answer)
        assertFalse(first.isFinishing)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        // Success answers true with no failure and finishes the activity.
        assertEquals(true to null, answer)
        assertTrue(first.isFinishing)

        // answer still holds the first success here, so the checks below pass only once the error
        // overwrites it.
        prompt()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        shadowOf(Looper.getMainLooper()).idle()
        // A lockout error answers false and passes the prompt's error text as the failure message.
        assertEquals(false, answer?.first)
        assertEquals("Too many attempts", answer?.second?.message)
    }
}
