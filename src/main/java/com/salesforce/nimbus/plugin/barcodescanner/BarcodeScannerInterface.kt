package com.salesforce.nimbus.plugin.barcodescanner

/**
 * The barcode scanner's methods as a web page calls them. beginCapture/resumeCapture/endCapture read one
 * barcode at a time (deprecated); scan reads one or, in bulk or multi scan, many.
 */
interface BarcodeScannerInterface {
    fun beginCapture(options: BarcodeScannerOptions?, callback: (barcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit)

    fun resumeCapture(callback: (scannedBarcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit)

    fun endCapture()

    fun scan(options: BarcodeScannerOptions?, callback: (scannedBarcodes: Array<Barcode>, failure: BarcodeScannerFailure?) -> Unit)

    fun dismiss()
}
