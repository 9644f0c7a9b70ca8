/*
 * Shows the biometric alert dialogs through an AlertDialogHandler and reacts to their buttons
 * using the optional biometrics service. The enrollment dialog checks whether authentication is
 * possible, then either runs a device-owner check or opens a second dialog that points to security
 * settings. The failed-auth dialog cancels any running authentication first, then offers retry,
 * cancel or a passcode prompt. Each button handler dismisses its own dialog as its last step. When
 * the service is null, every service call is skipped, so the buttons only report and dismiss.
 */
package com.obnerex.community.biometricsv2

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.update.AlertDialogHandler
import com.obnerex.community.update.AlertDialogHandlerImpl
import com.obnerex.community.update.DialogData

/**
 * With the defaults, callers need to pass only a Context. Without a service, most buttons do
 * nothing beyond dismissing their dialog.
 */
class CommunitiesBiometricsV2DialogHandler(
    private val context: Context,
    private val communitiesBiometricsService: CommunitiesBiometricsService? = null,
    private val alertDialogHandler: AlertDialogHandler = AlertDialogHandlerImpl(),
    private val logger: Logger = GlobalServices.logger
) : BiometricsV2DialogHandler {

    override fun showEnrollmentDialog(
        dialogData: DialogData,
        callback: (Boolean) -> Unit
    ) {
        alertDialogHandler.show(
            context,
            dialogData,
            { dialog, _ ->
                val canAuth = communitiesBiometricsService?.canAuthenticate(
                    communitiesBiometricsService.useFallback()
                )
                when (canAuth) {
                    is CanAuthenticateResult.Success -> {
                        // Only a false isOwner leads to any action. The error argument is never
                        // read, and a true result leaves authentication running.
                        communitiesBiometricsService.checkUserIsDeviceOwner(null) { isOwner, error ->
                            if (!isOwner) {
                                // Close the available biometrics prompt
                                communitiesBiometricsService.cancelAuthentication()
                            }
                        }
                    }
                    is CanAuthenticateResult.Failure.NotConfigured -> {
                        // Opens a new dialog with fixed strings. The current one is still
                        // dismissed below.
                        showEnableBiometricsInSettingsDialog(
                            DialogData(
                                title = context.getString(R.string.biometrics_v2_open_settings_title),
                                body = context.getString(R.string.biometrics_v2_open_settings_description),
                                positiveButton = context.getString(R.string.biometrics_v2_open_settings_go_to_settings),
                                negativeButton = context.getString(R.string.biometrics_v2_cancel)
                            )
                        )
                    }
                    is CanAuthenticateResult.Failure.HardwareError -> {
                        // No dialog is shown for hardware errors
                    }
                    else -> {}
                }
                // The positive click always reports true, whatever canAuth was, including with no
                // service. This report is not tied to the owner check's answer.
                callback(true)
                dialog.dismiss()
            },
            { dialog, _ ->
                callback(false)
                // The negative click is the only path that reports false.
                dialog.dismiss()
            }
        )
    }

    override fun showEnableBiometricsInSettingsDialog(dialogData: DialogData) {
        alertDialogHandler.show(
            context,
            dialogData,
            { dialog, _ ->
                runCatching {
                    // This opens the system security settings screen, where the user can enroll
                    // biometrics or a screen lock.
                    val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                    ContextCompat.startActivity(
                        context,
                        intent,
                        null
                    )
                }.onFailure {
                    // Failures, such as no activity handling the intent, are logged and not
                    // rethrown, so the dismiss below still runs.
                    logger.e("Exception when launching settings: $it")
                }
                dialog.dismiss()
            },
            { dialog, _ ->
                dialog.dismiss()
            }
        )
    }

    override fun showBiometricsFailedDialog(dialogData: DialogData) {
        // Cancelling first closes any prompt still on screen. This includes the case where this
        // method calls itself from its own retry handler.
        communitiesBiometricsService?.cancelAuthentication()
        alertDialogHandler.show(
            context,
            dialogData,
            { dialog, _ ->
                communitiesBiometricsService?.checkUserIsDeviceOwner(null, { isOwner, error ->
                    if (!isOwner) {
                        // If the owner check fails again, the same dialog reappears with fixed
                        // strings. The passcode button appears only when useFallback is true.
                        showBiometricsFailedDialog(
                            DialogData(
                                title = context.getString(R.string.biometrics_v2_failed_auth_title),
                                body = context.getString(R.string.biometrics_v2_failed_auth_description),
                                positiveButton = context.getString(R.string.biometrics_v2_failed_auth_try_again),
                                negativeButton = context.getString(R.string.biometrics_v2_cancel),
                                neutralButton = if (communitiesBiometricsService.useFallback()) {
                                    context.getString(R.string.biometrics_v2_failed_auth_use_passcode)
                                } else {
                                    null
                                }
                            )
                        )
                    }
                })
                dialog.dismiss()
            },
            { dialog, _ ->
                dialog.dismiss()
            },
            { dialog, _ ->
                // Device credential alone is only supported from API 30 on
                val allowedAuth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 and above, the mask leaves out BIOMETRIC_WEAK; below that, it is
                    // added.
                    BIOMETRIC_SUCCESS or DEVICE_CREDENTIAL
                } else {
                    BIOMETRIC_SUCCESS or BIOMETRIC_WEAK or DEVICE_CREDENTIAL
                }
                // With confirmation not required, a passive biometric match completes the prompt
                // without an extra confirm tap.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getString(R.string.confirm_passcode_title))
                    .setDescription(context.getString(R.string.use_passcode))
                    .setAllowedAuthenticators(allowedAuth)
                    .setConfirmationRequired(false)
                    .build()
                // With no service, no prompt is started and the dialog only closes.
                communitiesBiometricsService?.authenticate(promptInfo)
                dialog.dismiss()
            }
        )
    }
}
