/*
 * Runs the barcode scanner plugin under Robolectric, with Camera.show feeding the codes of one
 * frame. Each test starts a scan, waits for the activity the plugin launches and builds it through
 * its lifecycle. It then feeds frames and checks the barcodes or failure given to the callback.
 * Camera permission is granted or withheld per test, and the plugin is dismissed after each one.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import com.obnerex.community.until
import com.salesforce.nimbus.device.Camera
import com.salesforce.nimbus.platform.EnablementCheckResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BarcodeScannerPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plugin = BarcodeScannerPlugin(app, null)

    /**
     * Volatile so a failure set by a callback on another thread is visible to the polling in
     * await.
     */
    @Volatile
    private var failure: BarcodeScannerFailure? = null

    /**
     * Polls until value gives non-null and keeps that same result, so it is not fetched a second
     * time after the check.
     */
    private fun <T : Any> await(value: () -> T?): T {
        var found: T? = null
        until { value()?.also { found = it } != null }
        return found!!
    }

    /**
     * Waits for the intent of the next started activity, then creates the given activity with it
     * and runs it through setup to the resumed state.
     */
    private fun <T : android.app.Activity> started(type: Class<T>): T =
        Robolectric.buildActivity(type, await { shadowOf(app).nextStartedActivity }).setup().get()

    private fun code(format: String, value: String) = Camera.Code(format, value)

    /**
     * Dismisses after each test so a scanner left open does not carry into the next.
     */
    @After
    fun dismiss() = plugin.dismiss()

    @Test
    fun bulkScanReportsEveryBarcode() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var barcodes: List<Barcode>? = null
        plugin.scan(BarcodeScannerOptions(enableBulkScan = true)) { scanned, _ -> barcodes = scanned.toList() }
        val activity = started(BarcodeScannerActivity::class.java)
        Camera.show(code("QR", "a"))
        // From this frame only EAN13 b is expected, not QR c.
        Camera.show(code("EAN13", "b"), code("QR", "c"))
        (BarcodeScannerInstance.fragment as DefaultBarcodeScannerFragment).done()
        // Calling done on the fragment is expected to report the collected barcodes and finish the
        // activity.
        assertEquals(listOf(Barcode(BarcodeType.QR, "a"), Barcode(BarcodeType.EAN13, "b")), barcodes)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun beginCaptureReadsOneBarcodeAndResumeTheNext() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var barcode: Barcode? = null
        plugin.beginCapture(BarcodeScannerOptions(barcodeTypes = listOf("QR", "CODE128"))) { scanned, _ -> barcode = scanned }
        started(BarcodeScannerActivity::class.java)
        // Only QR and CODE128 are requested, so HOLOGRAM and EAN8 are passed over and QR a is
        // reported first.
        Camera.show(code("HOLOGRAM", "x"), code("EAN8", "y"), code("QR", "a"), code("CODE128", "b"))
        assertEquals(Barcode(BarcodeType.QR, "a"), barcode)
        // resumeCapture continues the capture begun above and reports the next matching code.
        plugin.resumeCapture { scanned, _ -> barcode = scanned }
        Camera.show(code("CODE128", "b"))
        assertEquals(Barcode(BarcodeType.CODE128, "b"), barcode)
    }

    @Test
    fun resumeWithoutBeginFails() {
        plugin.resumeCapture { _, failed -> failure = failed }
        // Resuming with no begun capture fails with this string resource as the message.
        assertEquals(app.getString(R.string.failure_message_begin_before_resume), failure?.message)
    }

    @Test
    fun disabledServiceFails() {
        // The check reports the service disabled only for the ScanBarcode task; the failure is
        // read right after scan, with no wait.
        plugin.enablementCheck = { config, done -> done(EnablementCheckResult(config["PluginTaskName"] != "ScanBarcode")) }
        plugin.scan(null) { _, failed -> failure = failed }
        assertEquals(BarcodeScannerFailureType.SERVICE_NOT_ENABLED, failure?.type)
    }

    @Test
    fun refusedCameraPermissionFails() {
        // Camera permission is not granted here, so the plugin starts PermissionActivity, which
        // then receives a denial for request code 1.
        plugin.scan(null) { _, failed -> failure = failed }
        started(PermissionActivity::class.java)
            .onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(BarcodeScannerFailureType.USER_DENIED_PERMISSION, await { failure }.type)
    }

    @Test
    fun unreadableBarcodeTypeFails() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // HOLOGRAM is not a supported type, so the scan is expected to fail with
        // UNSUPPORTED_BARCODE_TYPE.
        plugin.scan(BarcodeScannerOptions(barcodeTypes = listOf("QR", "HOLOGRAM"))) { _, failed -> failure = failed }
        assertEquals(BarcodeScannerFailureType.UNSUPPORTED_BARCODE_TYPE, await { failure }.type)
    }
}
