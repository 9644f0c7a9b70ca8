package com.salesforce.nimbus.plugin.barcodescanner

import androidx.fragment.app.Fragment

/**
 * The fragment the scanner activity shows. The plugin sets its options and result callbacks; a subclass
 * reports through scanned() and failed(), and the activity calls scan() to read again.
 */
abstract class NimbusBarcodeScannerFragment : Fragment() {
    var scannerOptions = BarcodeScannerOptions()

    private var onScannerSuccess: ((Array<Barcode>, Boolean) -> Unit)? = null
    private var onScannerError: ((BarcodeScannerFailure, Boolean) -> Unit)? = null

    fun setOnScannerSuccess(callback: (barcodes: Array<Barcode>, dismissScanner: Boolean) -> Unit) {
        onScannerSuccess = callback
    }

    fun setOnScannerError(callback: (failure: BarcodeScannerFailure, dismissScanner: Boolean) -> Unit) {
        onScannerError = callback
    }

    /** Starts reading again with the current options. */
    abstract fun scan()

    protected fun scanned(barcodes: Array<Barcode>, dismissScanner: Boolean) {
        onScannerSuccess?.invoke(barcodes, dismissScanner)
    }

    fun failed(failure: BarcodeScannerFailure, dismissScanner: Boolean) {
        onScannerError?.invoke(failure, dismissScanner)
    }
}
