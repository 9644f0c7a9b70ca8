/*
 * Defines the scanner's failure kinds and an exception carrying one; companion factories pair each
 * kind with its message, taken from a string resource unless the caller supplies the text.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.content.Context

enum class BarcodeScannerFailureType {
    SERVICE_NOT_ENABLED,
    USER_DENIED_PERMISSION,
    USER_DISMISSED_SCANNER,
    UNSUPPORTED_BARCODE_TYPE,
    UNKNOWN_REASON,
}

/**
 * An Exception, so it can be thrown or handed to a callback, with type for branching on the kind.
 */
class BarcodeScannerFailure(val type: BarcodeScannerFailureType, message: String) : Exception(message) {
    companion object {
        /** The enablement check's error, when it gives one, is the message. */
        fun serviceNotEnabled(context: Context, error: String?) = BarcodeScannerFailure(
            BarcodeScannerFailureType.SERVICE_NOT_ENABLED,
            error ?: context.getString(R.string.failure_message_service_not_enabled),
        )

        fun userDeniedPermissionToCamera(context: Context) = BarcodeScannerFailure(
            BarcodeScannerFailureType.USER_DENIED_PERMISSION,
            context.getString(R.string.failure_message_user_denied_permission_to_camera),
        )

        fun userDismissedScanner(context: Context) = BarcodeScannerFailure(
            BarcodeScannerFailureType.USER_DISMISSED_SCANNER,
            context.getString(R.string.failure_message_user_dismissed_scanner),
        )

        /**
         * The rejected type name is formatted into the resource string, so the message names it.
         */
        fun unsupportedBarcodeType(context: Context, barcodeType: String) = BarcodeScannerFailure(
            BarcodeScannerFailureType.UNSUPPORTED_BARCODE_TYPE,
            context.getString(R.string.failure_message_unsupported_barcode_type, barcodeType),
        )

        /**
         * Needs no Context: the caller supplies the whole message.
         */
        fun unknownReason(message: String) = BarcodeScannerFailure(BarcodeScannerFailureType.UNKNOWN_REASON, message)
    }
}
