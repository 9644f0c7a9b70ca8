/*
 * Defines the biometrics service's failure kinds and an exception carrying one; companion
 * factories take the message from a string resource, from the enablement check's error when it has
 * one, or from the caller.
 */
package com.salesforce.nimbus.plugin.biometricsservice

import android.content.Context

enum class BiometricsServiceFailureType { SERVICE_NOT_ENABLED, HARDWARE_NOT_AVAILABLE, NOT_CONFIGURED, UNKNOWN_REASON }

/**
 * type lets callers branch on the kind; the text is the Exception's message.
 */
class BiometricsServiceFailure(val type: BiometricsServiceFailureType, message: String) : Exception(message) {
    companion object {
        /** The enablement check's error, when it gives one, is the message. */
        fun serviceNotEnabled(context: Context, error: String?) = BiometricsServiceFailure(
            BiometricsServiceFailureType.SERVICE_NOT_ENABLED,
            error ?: context.getString(R.string.nimbus_biometrics_service_not_enabled),
        )

        fun hardwareNotAvailable(context: Context) = BiometricsServiceFailure(
            BiometricsServiceFailureType.HARDWARE_NOT_AVAILABLE,
            context.getString(R.string.nimbus_biometrics_service_hardware_not_available),
        )

        fun notConfigured(context: Context) = BiometricsServiceFailure(
            BiometricsServiceFailureType.NOT_CONFIGURED,
            context.getString(R.string.nimbus_biometrics_service_not_configured),
        )

        /**
         * Needs no Context: the caller supplies the whole message.
         */
        fun unknownReason(message: String) = BiometricsServiceFailure(BiometricsServiceFailureType.UNKNOWN_REASON, message)
    }
}
