package com.salesforce.nimbus.plugin.biometricsservice

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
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

class BiometricsService internal constructor(
    context: Context,
    override var loggerDelegate: NimbusLogger?,
) : BindablePlugin, NimbusNativeService, BiometricsServiceInterface {
    override val pluginName = "biometricsService"
    override val boundMethods: List<PluginMethodBinding<Any>> by lazy {
        listOf(
            SerializablePluginMethodBinding(this::isBiometricsReady),
            SerializablePluginMethodBinding(this::checkUserIsDeviceOwner),
        )
    }

    override val pluginId = "BiometricsService"
    override val pluginVersion = "1.0.0"

    override var enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)? = null

    override var permissionCheck: ((Array<String>, String, () -> Unit) -> Unit)? = null

    /**
     * Application context used for resources and biometric checks
     */
    private val appContext = context.applicationContext

    /**
     * Callback from interaction with biometric prompt
     */
    internal var authenticationCallback: BiometricPrompt.AuthenticationCallback? = null

    /**
     * Checks if ready biometric policy is available.
     *
     * @param options an options object that can be passed into the plugin method.
     * Any values specified in the options will override the default values.
     * See [BiometricsServiceOptions] for specification
     * @param callback a block that is passed a boolean denoting if the
     * device is ready to use the plugin and a failure, if any occurred
     */
    override fun isBiometricsReady(
        options: BiometricsServiceOptions?,
        callback: (Boolean, BiometricsServiceFailure?) -> Unit,
    ) {
        val taskName = IS_BIOMETRICS_READY_TASK_NAME
        nimbusTaskStarted(taskName)
        val enablementCheckResult = serviceIsEnabled(mapOf("PluginTaskName" to taskName))
        // A disabled service ends the task before any hardware check, with the enablement error
        // attached.
        if (!enablementCheckResult.enabled) {
            respondFailure(taskName, BiometricsServiceFailure.serviceNotEnabled(appContext, enablementCheckResult.error), callback)
            return
        }
        val pinCodeFallback = usePinCodeFallback(options)
        val failure = canAuthenticate(pinCodeFallback)
        if (failure != null) {
            respondFailure(taskName, failure, callback)
        } else {
            respondSuccess(taskName, "Biometrics ready", callback)
        }
    }

    /**
     * Only the first entry of additionalSupportedPolicies decides: PIN_CODE first gives true, and
     * anything else first gives false even if PIN_CODE appears later. A null options object, null
     * list or empty list gives false.
     */
    private fun usePinCodeFallback(options: BiometricsServiceOptions?): Boolean {
        options?.additionalSupportedPolicies?.let {
            for (policy in it) {
                return policy.name == BiometricsServicePolicy.PIN_CODE.name
            }
        }
        return false
    }

    private fun canAuthenticate(pinCodeFallback: Boolean): BiometricsServiceFailure? {
        val manager = BiometricManager.from(appContext)
        // The same authenticator set is used here and for the prompt, so a ready result matches
        // what the prompt will accept.
        return when (manager.canAuthenticate(getAuthenticationType(pinCodeFallback))) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                null
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                BiometricsServiceFailure.hardwareNotAvailable(appContext)
            }
            else -> {
                BiometricsServiceFailure.notConfigured(appContext)
            }
        }
    }

    internal fun createBiometricPrompt(activity: AppCompatActivity): BiometricPrompt {
        // Prompt callbacks are delivered on the main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        // authenticationCallback must be assigned before this is called; checkUserIsDeviceOwner
        // sets it just before launching the activity.
        return BiometricPrompt(activity, executor, authenticationCallback!!)
    }

    /**
     * Check whether the application user is the device owner
     *
     * @param options an options object that can be passed into the plugin method.
     * @param callback a block that is passed a boolean denoting if the user was
     * verified as the device owner and a failure, if any occurred.
     */
    override fun checkUserIsDeviceOwner(
        options: BiometricsServiceOptions?,
        callback: (Boolean, BiometricsServiceFailure?) -> Unit,
    ) {
        val taskName = CHECK_USER_IS_DEVICE_OWNER_TASK_NAME
        nimbusTaskStarted(taskName)
        val enablementCheckResult = serviceIsEnabled(mapOf("PluginTaskName" to taskName))
        if (!enablementCheckResult.enabled) {
            respondFailure(taskName, BiometricsServiceFailure.serviceNotEnabled(appContext, enablementCheckResult.error), callback)
            return
        }
        val pinCodeFallback = usePinCodeFallback(options)
        val failure = canAuthenticate(pinCodeFallback)
        if (failure != null) {
            respondFailure(taskName, failure, callback)
        } else {
            // The callback is replaced on every call, so a prompt built later uses the most recent
            // task's callback.
            authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errorString: CharSequence) {
                    super.onAuthenticationError(errorCode, errorString)
                    respondFailure(taskName, BiometricsServiceFailure.unknownReason(errorString.toString()), callback)
                }

                // This runs for a rejected attempt while the prompt is still open. It is only
                // logged: the task ends when the prompt succeeds or ends with an error.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    val message = appContext.getString(R.string.nimbus_biometrics_service_unknown_reason)
                    log(taskName, message, NimbusLogLevel.INFO)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    respondSuccess(taskName, "Verified device owner", callback)
                }
            }

            LauncherActivity.launch(appContext) { activity ->
                val biometricPrompt = createBiometricPrompt(activity)
                // A missing options object or missing field falls back to the default string
                // resource.
                val title = options?.permissionRequestTitle
                    ?: activity.getString(R.string.nimbus_biometrics_service_default_biometrics_required_title)
                val description = options?.permissionRequestBody
                    ?: activity.getString(R.string.nimbus_biometrics_service_default_biometrics_required_reason)
                val authenticationType = getAuthenticationType(pinCodeFallback)
                val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setDescription(description)
                    .setAllowedAuthenticators(authenticationType)
                // The androidx prompt builder rejects a negative button when DEVICE_CREDENTIAL is
                // allowed and requires one when it is not, so the cancel text is set only without
                // the PIN fallback.
                if (!pinCodeFallback) {
                    promptInfoBuilder.setNegativeButtonText(
                        activity.getString(R.string.nimbus_biometrics_service_cancel),
                    )
                }
                val promptInfo = promptInfoBuilder.build()
                biometricPrompt.authenticate(promptInfo)
            }
        }
    }

    /**
     * The order is log, end the task, dismiss the launcher, then invoke the callback. Dismiss runs
     * even when no activity was launched, as in isBiometricsReady.
     */
    private fun respondSuccess(taskName: String, message: String, callback: (Boolean, BiometricsServiceFailure?) -> Unit) {
        log(taskName, message, NimbusLogLevel.INFO)
        nimbusTaskEnded(taskName, null, null)
        LauncherActivity.dismiss()
        callback.invoke(true, null)
    }

    private fun respondFailure(taskName: String, failure: BiometricsServiceFailure, callback: (Boolean, BiometricsServiceFailure?) -> Unit) {
        // The log uses the localized message when there is one, otherwise the plain message.
        log(taskName, failure.localizedMessage ?: failure.message, NimbusLogLevel.ERROR)
        nimbusTaskEnded(taskName, null, failure)
        LauncherActivity.dismiss()
        callback.invoke(false, failure)
    }

    /**
     * Get appropriate authentication type based on if PIN code fallback is being used
     *
     * @param pinCodeFallback true if PIN code fallback is being used
     *
     * @return the returned [Int] value
     * See [BiometricPrompt.PromptInfo.Builder.setAllowedAuthenticators()]
     */
    private fun getAuthenticationType(pinCodeFallback: Boolean) = if (pinCodeFallback) {
        // The PIN fallback adds the device credential to the weak biometric class.
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        BiometricManager.Authenticators.BIOMETRIC_WEAK
    }

    companion object {
        const val IS_BIOMETRICS_READY_TASK_NAME = "IsBiometricsReady"
        const val CHECK_USER_IS_DEVICE_OWNER_TASK_NAME = "CheckUserIsDeviceOwner"
    }
}
