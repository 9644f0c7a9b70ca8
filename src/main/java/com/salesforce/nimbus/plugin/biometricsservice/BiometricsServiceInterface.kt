package com.salesforce.nimbus.plugin.biometricsservice

/** The biometrics service's methods as a web page calls them. */
interface BiometricsServiceInterface {
    fun isBiometricsReady(options: BiometricsServiceOptions?, callback: (Boolean, BiometricsServiceFailure?) -> Unit)

    fun checkUserIsDeviceOwner(options: BiometricsServiceOptions?, callback: (Boolean, BiometricsServiceFailure?) -> Unit)
}
