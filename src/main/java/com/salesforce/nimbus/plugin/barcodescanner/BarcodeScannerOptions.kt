package com.salesforce.nimbus.plugin.barcodescanner

import kotlinx.serialization.Serializable

/**
 * barcodeTypes holds [BarcodeType] names; null or empty allows every type. Bulk scan collects barcodes until
 * the user is done; multi scan also takes every barcode a camera frame shows.
 */
@Serializable
class BarcodeScannerOptions(
    val barcodeTypes: List<String>? = null,
    val permissionRationaleText: String? = null,
    var enableBulkScan: Boolean = false,
    var enableMultiScan: Boolean = false,
    val presentWithAnimation: Boolean = true,
)
