package com.salesforce.nimbus.plugin.barcodescanner

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.salesforce.nimbus.device.Camera

/**
 * Reads the camera while resumed. A single scan reports the first barcode of an allowed type and keeps the
 * scanner open until it is resumed or dismissed; bulk and multi scan collect until the user taps Done.
 */
class DefaultBarcodeScannerFragment : NimbusBarcodeScannerFragment() {
    private var reading = true
    private val collected = LinkedHashSet<Barcode>()
    private var doneButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        doneButton = Button(context).apply {
            setText(R.string.barcode_scanner_done)
            isVisible = scannerOptions.enableBulkScan
            setOnClickListener { done() }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply { setText(R.string.barcode_scanner_instructions) })
            addView(doneButton)
        }
    }

    override fun onResume() {
        super.onResume()
        if (reading) Camera.open(::read)
    }

    override fun onPause() {
        Camera.close()
        super.onPause()
    }

    override fun scan() {
        collected.clear()
        reading = true
        doneButton?.isVisible = scannerOptions.enableBulkScan
        if (isResumed) Camera.open(::read)
    }

    /** Ends a bulk or multi scan with the barcodes collected so far. */
    fun done() {
        stop()
        scanned(collected.toTypedArray(), true)
    }

    private fun read(codes: List<Camera.Code>) {
        val allowed = scannerOptions.barcodeTypes
        val barcodes = codes.mapNotNull { code ->
            BarcodeType.entries.firstOrNull { it.name == code.format }?.let { Barcode(it, code.value) }
        }.filter { allowed.isNullOrEmpty() || it.type.name in allowed }
        when {
            barcodes.isEmpty() -> return
            scannerOptions.enableMultiScan -> collected.addAll(barcodes)
            scannerOptions.enableBulkScan -> collected.add(barcodes.first())
            else -> {
                stop()
                scanned(arrayOf(barcodes.first()), false)
            }
        }
    }

    private fun stop() {
        reading = false
        Camera.close()
    }
}
