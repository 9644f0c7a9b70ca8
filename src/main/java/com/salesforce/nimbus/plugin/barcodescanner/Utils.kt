package com.salesforce.nimbus.plugin.barcodescanner

import android.content.Context

object Utils {
    /** A failure for the first requested type that is not a [BarcodeType] name, or null when all are. */
    fun validateBarcodeTypes(context: Context, barcodeTypes: List<String>?): BarcodeScannerFailure? =
        barcodeTypes?.firstOrNull { type -> BarcodeType.entries.none { it.name == type } }
            ?.let { BarcodeScannerFailure.unsupportedBarcodeType(context, it) }
}
