/*
 * Names the scanner's symbologies and pairs one with the decoded text in a serializable Barcode.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import kotlinx.serialization.Serializable

/** The symbologies the scanner reads. */
enum class BarcodeType { AZTEC, CODE39, CODE93, CODE128, DATAMATRIX, EAN8, EAN13, ITF, PDF417, QR, UPCA, UPCE }

@Serializable
data class Barcode(val type: BarcodeType, val value: String)
