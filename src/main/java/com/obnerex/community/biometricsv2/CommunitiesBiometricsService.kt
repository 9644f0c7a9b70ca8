/*
 * Exposes a device-owner check as a Nimbus plugin with two bound methods: one only reports whether
 * biometrics can be used, the other also shows a system biometric prompt. Both methods start a
 * Nimbus task and check that the service is enabled. They then query BiometricManager with an
 * authenticator set chosen by the ENABLE_BIOMETRIC_LOGIN_FALLBACK pref. Each outcome goes through
 * respondSuccess or respondFailure, which log, end the task, answer the caller and record a
 * marker. Prompt outcomes arrive later on the main thread through authenticationCallback, which
 * answers whatever callback the last checkUserIsDeviceOwner call stored in the shared field.
 */
package com.obnerex.community.biometricsv2

import androidx.annotation.VisibleForTesting
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.model.AuthState
import com.obnerex.community.sdk.getPref
import com.obnerex.community.service.UserManager
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.PluginMethodBinding
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusNativeService
import com.salesforce.nimbus.platform.log
import com.salesforce.nimbus.platform.nimbusTaskEnded
import com.salesforce.nimbus.platform.nimbusTaskStarted
import com.salesforce.nimbus.platform.serviceIsEnabled
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceFailure
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceInterface
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceOptions

/**
 * The nimbusLogger passed here also becomes the initial loggerDelegate.
 */
class CommunitiesBiometricsService(
    private val activity: FragmentActivity,
    private val nimbusLogger: NimbusLogger? = null,
) :
    BiometricsServiceInterface, BindablePlugin, NimbusNativeService {

    /**
     * Lazy, so the prompt is built on first use, in authenticate's UI-thread block or in
     * cancelAuthentication. Being lazy also means authenticationCallback, which is declared
     * further down, is already initialized when createBiometricPrompt reads it; an eager
     * initializer here would run first and pass a null callback.
     */
    private val biometricPrompt: BiometricPrompt by lazy {
        createBiometricPrompt(activity)
    }

    /**
     * Holds the callback from the most recent checkUserIsDeviceOwner call; prompt results are
     * delivered to it.
     */
    private var callback: ((isSuccess: Boolean, failure: BiometricsServiceFailure?) -> Unit)? =
        null

    /**
     * Counts rejected attempts across prompts. It is reset only after a successful authentication,
     * not on errors or on a new checkUserIsDeviceOwner call.
     */
    private var failedAttemptCount = 0

    companion object {
        /**
         * Returns null unless biometrics V2 is enabled and the user is logged in. The defaults
         * read global state at call time, so callers must handle a missing service.
         */
        fun getInstance(
            activity: FragmentActivity,
            isBiometricsV2Enabled: Boolean = ShowLoginActivityObserver.isBiometricsV2Enabled(),
            nimbusLogger: NimbusLogger? = null,
            userManager: UserManager = GlobalServices.userManager,
        ) =
            if (isBiometricsV2Enabled && userManager.authState == AuthState.IsLoggedIn) {
                CommunitiesBiometricsService(activity, nimbusLogger)
            } else {
                null
            }
    }

    override var enablementCheck: (
        (
            config: Map<String, Any?>,
            completionHandler: (EnablementCheckResult) -> Unit
        ) -> Unit
    )? = null

    override var loggerDelegate: NimbusLogger? = nimbusLogger

    override val pluginId: String = "BiometricsService"

    override val pluginVersion: String = "1.0.0"

    /**
     * Only these two methods are reachable through the plugin binding; the internal helpers below
     * are not exposed.
     */
    override val boundMethods = listOf(
        SerializablePluginMethodBinding(::checkUserIsDeviceOwner),
        SerializablePluginMethodBinding(::isBiometricsReady),
    )

    override val pluginName = "biometricsService"

    override var permissionCheck: ((permissions: Array<String>, body: String, onGrant: () -> Unit) -> Unit)? =
        null

    override fun checkUserIsDeviceOwner(
        options: BiometricsServiceOptions?,
        callback: (isSuccess: Boolean, failure: BiometricsServiceFailure?) -> Unit,
    ) {
        // The button-press marker is recorded only when options were sent. It stores the current
        // V2 flag.
        options?.let {
            GlobalServices.markerScope.mark(GlobalMarker.BiometricLoginButtonPressed, {
                setAttributes("hasBiometricsEnabled" to ShowLoginActivityObserver.isBiometricsV2Enabled())
            })
        }

        // Stored before any early return, so even a call that fails at once replaces the earlier
        // callback. A prompt still open from a previous call will then report to this newer
        // caller.
        this.callback = callback

        val taskName = "CheckUserIsDeviceOwner"

        // Every path ends this task exactly once: below on failure, or later in
        // authenticationCallback when the prompt errors or succeeds.
        nimbusTaskStarted(taskName)

        val enablementResult =
            serviceIsEnabled(config = mapOf("PluginTaskName" to taskName))

        if (!enablementResult.enabled) {
            respondFailure(
                taskName,
                BiometricsServiceFailure.serviceNotEnabled(activity, enablementResult.error),
                callback,
            )
            return
        }

        // if we're allowing fallbacks then ask for both strong and weak biometrics
        // + device creds which is fingerprint or pincode or passcode or pattern.
        val useFallback = useFallback()

        // On failure, canAuthenticate records an error marker and respondFailure records another
        // BiometricAuthentication marker, so two are written.
        when (val result = canAuthenticate(useFallback)) {
            is CanAuthenticateResult.Success -> {
                // allows fallback will include passcode as 1 option for iris/fingerprint/face
                // allowsFallback false will only ask for fingerprint/face
                val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder().apply {
                    val status = BiometricManager.from(activity)
                        .canAuthenticate(getAuthenticationType(useFallback))

                    // A caller-supplied title wins. Otherwise the title depends on a second
                    // capability query for the same authenticator set.
                    val titleToUse = options?.permissionRequestTitle
                        ?: activity.getString(
                            if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                                R.string.confirm_biometrics_title
                            } else {
                                R.string.confirm_passcode_title
                            },
                        )

                    setTitle(titleToUse)
                    // With fallback, DEVICE_CREDENTIAL is included. androidx requires negative
                    // button text exactly when device credentials are not allowed, and build()
                    // throws otherwise, which is why the negative button below is set only without
                    // fallback.
                    setAllowedAuthenticators(getAuthenticationType(useFallback))
                    // Lets passive biometrics such as face finish without an extra confirm tap.
                    setConfirmationRequired(false)
                    if (!useFallback) {
                        setNegativeButtonText(
                            activity.resources.getString(
                                R.string.dismissible_redirect_to_app_settings_cancel,
                            ),
                        )
                    }
                }
                val promptInfo = promptInfoBuilder.build()

                // call on UI thread
                authenticate(promptInfo)
            }

            is CanAuthenticateResult.Failure -> {
                respondFailure(taskName, result.biometricsServiceFailure, callback)
            }
        }
    }

    /**
     * Runs the same enablement and capability checks but shows no prompt and leaves the stored
     * callback field unchanged. On success, respondSuccess still records the marker with
     * isAccessGranted true.
     */
    override fun isBiometricsReady(
        options: BiometricsServiceOptions?,
        callback: (isSuccess: Boolean, failure: BiometricsServiceFailure?) -> Unit,
    ) {
        val taskName = "IsBiometricsReady"

        nimbusTaskStarted(taskName)

        val enablementResult =
            serviceIsEnabled(config = mapOf("PluginTaskName" to taskName))

        if (!enablementResult.enabled) {
            respondFailure(
                taskName,
                BiometricsServiceFailure.serviceNotEnabled(activity, enablementResult.error),
                callback,
            )
            return
        }

        when (val result = canAuthenticate(useFallback())) {
            is CanAuthenticateResult.Success -> {
                respondSuccess(taskName, "Biometrics ready", callback)
            }

            is CanAuthenticateResult.Failure -> {
                respondFailure(taskName, result.biometricsServiceFailure, callback)
            }
        }
    }

    /**
     * A missing pref becomes an empty string, so fallback is on. Only "false" in any case turns it
     * off: "FALSE" gives false, while "no" or unset give true.
     */
    @VisibleForTesting
    internal fun useFallback(): Boolean = (getPref("ENABLE_BIOMETRIC_LOGIN_FALLBACK") ?: "")
        .lowercase()
        .let { it != "false" }

    /**
     * Maps the BiometricManager status to a result. NO_HARDWARE and HW_UNAVAILABLE become
     * HardwareError; every other non-success status, such as none enrolled, becomes NotConfigured.
     * The marker's fallbacksEnabled rereads the pref rather than using pinCodeFallback.
     */
    @VisibleForTesting
    internal fun canAuthenticate(pinCodeFallback: Boolean): CanAuthenticateResult =
        when (
            val status = BiometricManager.from(activity)
                .canAuthenticate(getAuthenticationType(pinCodeFallback))
        ) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                CanAuthenticateResult.Success
            }

            // No hardware present, or the hardware is currently unavailable.
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            -> {
                GlobalServices.markerScope.markError(GlobalMarker.BiometricAuthentication, {
                    setAttributes(
                        "isAccessGranted" to false,
                        "fallbacksEnabled" to useFallback(),
                        "ErrorReason" to "HardwareNotAvailable",
                    )
                })
                CanAuthenticateResult.Failure.HardwareError(
                    BiometricsServiceFailure.hardwareNotAvailable(activity),
                )
            }

            else -> {
                GlobalServices.markerScope.markError(GlobalMarker.BiometricAuthentication, {
                    setAttributes(
                        "isAccessGranted" to false,
                        "fallbacksEnabled" to useFallback(),
                        "ErrorReason" to "NotConfigured",
                    )
                })
                CanAuthenticateResult.Failure.NotConfigured(
                    BiometricsServiceFailure.notConfigured(activity),
                )
            }
        }

    /**
     * The steps run in order: log, end the task, answer the caller, then record the marker. With a
     * null callback (after cancelAuthentication) the task is still ended and logged, but no one is
     * answered.
     */
    private fun respondSuccess(
        taskName: String,
        message: String,
        callback: ((isSuccess: Boolean, failure: BiometricsServiceFailure?) -> Unit)?,
    ) {
        log(taskName, message, level = NimbusLogLevel.INFO)
        nimbusTaskEnded(taskName, null, null)
        callback?.invoke(true, null)
        GlobalServices.markerScope.mark(GlobalMarker.BiometricAuthentication, {
            setAttributes("isAccessGranted" to true, "fallbacksEnabled" to useFallback())
        })
    }

    private fun respondFailure(
        taskName: String,
        failure: BiometricsServiceFailure,
        callback: ((isSuccess: Boolean, failure: BiometricsServiceFailure?) -> Unit)?,
    ) {
        // Uses the localized text when present, otherwise the plain message.
        log(taskName, failure.localizedMessage ?: failure.message, level = NimbusLogLevel.ERROR)
        nimbusTaskEnded(taskName, null, failure)
        callback?.invoke(false, failure)
        GlobalServices.markerScope.markError(GlobalMarker.BiometricAuthentication, {
            setAttributes(
                "isAccessGranted" to false,
                "fallbacksEnabled" to useFallback(),
                "ErrorReason" to failure.message,
            )
        })
    }

    @VisibleForTesting
    internal fun createBiometricPrompt(activity: FragmentActivity): BiometricPrompt {
        // The main executor makes every authenticationCallback method run on the main thread.
        val executor = ContextCompat.getMainExecutor(activity)

        return BiometricPrompt(
            activity,
            executor,
            authenticationCallback,
        )
    }

    @VisibleForTesting
    internal fun authenticate(promptInfo: BiometricPrompt.PromptInfo) {
        // runOnUiThread runs the block at once on the UI thread and posts it otherwise, since the
        // bridge may call from another thread.
        activity.runOnUiThread { biometricPrompt.authenticate(promptInfo) }
    }

    @VisibleForTesting
    internal fun cancelAuthentication() {
        // The cancel error of a prompt closed here is not an answer, so the callback is dropped first.
        callback = null
        biometricPrompt.cancelAuthentication()
    }

    /**
     * Each handler reads the callback field when the event fires, not when the prompt was shown.
     */
    @VisibleForTesting
    internal val authenticationCallback: BiometricPrompt.AuthenticationCallback =
        object : BiometricPrompt.AuthenticationCallback() {
            // Every terminal error ends up here, including user cancel, the negative button and
            // lockout. Each becomes an unknownReason failure carrying the system's error text.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                // This matches the task name started in checkUserIsDeviceOwner, so the same task
                // is ended.
                val taskName = "CheckUserIsDeviceOwner"

                val failure = BiometricsServiceFailure.unknownReason(errString.toString())

                respondFailure(taskName, failure, callback)
            }

            // Called for each rejected attempt while the prompt stays open. The attempt is counted
            // and logged; the caller gets its answer when the prompt succeeds or ends with an error.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()

                failedAttemptCount++

                val taskName = "CheckUserIsDeviceOwner"

                // The failure object here is built only for its log message; no caller is
                // answered.
                val failure = BiometricsServiceFailure.unknownReason("Authentication Failed")

                log(taskName, failure.message, level = NimbusLogLevel.INFO)
            }

            // Answers the caller and then closes the activity only if it is a
            // CommunitiesLoginActivity. The attempt count is reset afterwards.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                val taskName = "CheckUserIsDeviceOwner"

                respondSuccess(taskName, "Verified device owner", callback)
                (activity as? CommunitiesLoginActivity)?.finish()
                resetFailedAttemptCount()
            }
        }

    /**
     * True from the fourth rejected attempt on: a count of 4 is greater than 3.
     */
    @VisibleForTesting
    internal fun shouldShowFailedDialog() = failedAttemptCount > 3

    @VisibleForTesting
    internal fun resetFailedAttemptCount() {
        failedAttemptCount = 0
    }

    /**
     * Returns an authenticator bitmask. With fallback it is STRONG | WEAK | DEVICE_CREDENTIAL, so
     * a PIN, pattern or password is accepted. Without fallback only biometrics of either class are
     * accepted.
     */
    private fun getAuthenticationType(
        pinCodeFallback: Boolean,
    ) = if (pinCodeFallback) {
        (
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
    } else {
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.BIOMETRIC_STRONG
    }
}
