package com.obnerex.community.biometricsv2

import com.obnerex.community.update.DialogData

interface BiometricsV2DialogHandler {
    fun showEnrollmentDialog(dialogData: DialogData, callback: (Boolean) -> Unit)
    fun showEnableBiometricsInSettingsDialog(dialogData: DialogData)
    fun showBiometricsFailedDialog(dialogData: DialogData)
}

/**
 * Used when biometrics v2 is off or nobody is logged in: shows nothing and records no answer.
 */
class NoOpBiometricsV2DialogHandler : BiometricsV2DialogHandler {
    override fun showEnrollmentDialog(dialogData: DialogData, callback: (Boolean) -> Unit) = Unit
    override fun showEnableBiometricsInSettingsDialog(dialogData: DialogData) = Unit
    override fun showBiometricsFailedDialog(dialogData: DialogData) = Unit
}
