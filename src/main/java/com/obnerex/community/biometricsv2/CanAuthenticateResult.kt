/*
 * Result of checking whether the device can authenticate: Success, or one of two failure kinds,
 * each carrying the biometrics service failure to report.
 */
package com.obnerex.community.biometricsv2

import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceFailure

internal sealed class CanAuthenticateResult {
    object Success : CanAuthenticateResult()

    sealed class Failure : CanAuthenticateResult() {
        abstract val biometricsServiceFailure: BiometricsServiceFailure

        class HardwareError(override val biometricsServiceFailure: BiometricsServiceFailure) : Failure()
        class NotConfigured(override val biometricsServiceFailure: BiometricsServiceFailure) : Failure()
    }
}
