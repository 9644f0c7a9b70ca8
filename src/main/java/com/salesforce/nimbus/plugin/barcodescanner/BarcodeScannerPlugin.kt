/*
 * Connects plugin calls to a native barcode scanner screen. Each entry point first records which
 * callback style is active: the single-barcode deprecated callback or the array callback.
 * beginCapture and scan then check that the service is enabled and that camera permission is
 * granted. After that they present a scanner screen, or reuse the one held in the shared
 * BarcodeScannerInstance. The scanner fragment reports back through captureSucceeded and
 * captureFailed, which route to whichever callback is set, end the task and may dismiss. dismiss
 * clears the callbacks and the shared activity and fragment, so resumeCapture then fails until a
 * new capture is begun.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.PluginMethodBinding
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusNativeService
import com.salesforce.nimbus.platform.checkPermissions
import com.salesforce.nimbus.platform.log
import com.salesforce.nimbus.platform.nimbusTaskEnded
import com.salesforce.nimbus.platform.nimbusTaskStarted
import com.salesforce.nimbus.platform.serviceIsEnabled

/**
 * Results reach callers only through the callback saved by the latest entry point; starting a new
 * call replaces any earlier one.
 */
class BarcodeScannerPlugin(
    context: Context,
    loggerDelegate: NimbusLogger?,
    /**
     * A fragment that will be shown as the barcode scanner.
     *
     * If this value is null, will fall back to the DefaultBarcodeScannerFragment
     */
    var customScannerFragment: NimbusBarcodeScannerFragment? = null,
) : BindablePlugin, NimbusNativeService, BarcodeScannerInterface {

    companion object {
        const val SCAN_BARCODE_TASK_NAME: String = "ScanBarcode"
        const val BARCODE_CAPTURE_TASK_NAME: String = "BarcodeCapture"
    }

    override val pluginName: String = "barcodeScanner"
    /**
     * Exposes exactly five methods to the bridge; the list is built on first access.
     */
    override val boundMethods: List<PluginMethodBinding<Any>> by lazy {
        listOf<PluginMethodBinding<Any>>(
            SerializablePluginMethodBinding(::endCapture),
            SerializablePluginMethodBinding(::beginCapture),
            SerializablePluginMethodBinding(::resumeCapture),
            SerializablePluginMethodBinding(::scan),
            SerializablePluginMethodBinding(::dismiss)
        )
    }

    override var loggerDelegate: NimbusLogger? = loggerDelegate

    override val pluginId: String = "BarcodeScanner"
    override val pluginVersion: String = "8.3.0"
    override var enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)? = null
    override var permissionCheck: ((Array<String>, String?, () -> Unit) -> Unit)? = null

    /**
     * Selects both the callback that receives results and the task name; it is true except while a
     * scan call is active.
     */
    internal var isDeprecatedCall = true
    internal var deprecatedCallback: ((Barcode?, BarcodeScannerFailure?) -> Unit)? = null
    internal var callback: ((Array<Barcode>, BarcodeScannerFailure?) -> Unit)? = null

    /**
     * The application context is usually not an Activity, which is why doBeginCapture adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext

    override fun beginCapture(
        options: BarcodeScannerOptions?,
        callback: (barcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit,
    ) {
        // Mode and callbacks are set before verification because getTaskName and captureFailed
        // read them, possibly from the background thread.
        isDeprecatedCall = true
        deprecatedCallback = callback
        this.callback = null
        verifyServiceAndPermsAreEnabled(options?.permissionRationaleText, {
            doBeginCapture(options)
        }, { failure ->
            captureFailed(failure, true)
        })
    }

    override fun resumeCapture(
        callback: (scannedBarcode: Barcode?, failure: BarcodeScannerFailure?) -> Unit,
    ) {
        isDeprecatedCall = true
        deprecatedCallback = callback
        this.callback = null
        // Skips the permission check and relies on a scanner that beginCapture already presented.
        doResumeCapture()
    }

    override fun endCapture() {
        dismiss()
    }

    override fun scan(
        options: BarcodeScannerOptions?,
        callback: (scannedBarcodes: Array<Barcode>, failure: BarcodeScannerFailure?) -> Unit,
    ) {
        isDeprecatedCall = false
        deprecatedCallback = null
        this.callback = callback
        verifyServiceAndPermsAreEnabled(options?.permissionRationaleText, {
            doBeginCapture(options)
        }, { failure ->
            captureFailed(failure, true)
        })
    }

    override fun dismiss() {
        // The activity is dismissed before the shared references are cleared, while it can still
        // be reached.
        BarcodeScannerInstance.activity?.dismiss()
        deprecatedCallback = null
        callback = null
        isDeprecatedCall = true
        BarcodeScannerInstance.activity = null
        BarcodeScannerInstance.fragment = null
    }


    private fun verifyServiceAndPermsAreEnabled(permissionRationaleText: String?, onSuccessBlock: () -> Unit, onFailureBlock: (BarcodeScannerFailure) -> Unit) {
        val taskName = getTaskName()

        nimbusTaskStarted(this, taskName)
        val serviceIsEnabled = serviceIsEnabled(this, mapOf("PluginTaskName" to taskName))

        // A disabled service fails at once on the caller's thread; captureFailed also dismisses,
        // which resets the mode.
        if (!serviceIsEnabled.enabled) {
            onFailureBlock(BarcodeScannerFailure.serviceNotEnabled(appContext, serviceIsEnabled.error))
            return
        }

        // The permission check may block while the user is asked, so it must not run on the caller's thread
        runOnBackgroundThread {
            // Requests only the camera permission, passing the built-in requester and the optional
            // permissionCheck hook.
            val permissionCheckResult = NimbusNativeService.checkPermissions(
                appContext,
                listOf(Manifest.permission.CAMERA).toTypedArray(),
                permissionRationaleText,
                ::defaultGetPermissions,
                permissionCheck
            )
            if (permissionCheckResult.areAllPermissionsGranted()) {
                // On success, doBeginCapture runs on this background thread, so startActivity is
                // called from it too.
                onSuccessBlock()
            } else {
                val failure = BarcodeScannerFailure.userDeniedPermissionToCamera(appContext)
                onFailureBlock(failure)
            }
        }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        // Each call starts its own new thread; nothing joins or limits these threads.
        val thread = Thread {
            block()
        }
        thread.start()
    }

    /**
     * For example, scan sets isDeprecatedCall to false, so this returns "ScanBarcode";
     * beginCapture and resumeCapture give "BarcodeCapture".
     */
    private fun getTaskName() = if (isDeprecatedCall) BARCODE_CAPTURE_TASK_NAME else SCAN_BARCODE_TASK_NAME

    private fun doBeginCapture(options: BarcodeScannerOptions?) {
        val taskName = getTaskName()
        // A caller's options object is changed in place by the two adjustments below.
        val optionsToUse = options ?: BarcodeScannerOptions()
        // Multi-scan implies bulk scan: scan with enableMultiScan=true always presents with
        // enableBulkScan=true.
        if (optionsToUse.enableMultiScan) {
            optionsToUse.enableBulkScan = true
        }
        // The deprecated API returns one barcode, so both modes are forced off even if the caller
        // enabled them.
        if (isDeprecatedCall) {
            optionsToUse.enableBulkScan = false
            optionsToUse.enableMultiScan = false
        }
        val validatedBarcodeTypeFailure = Utils.validateBarcodeTypes(appContext, optionsToUse.barcodeTypes)
        if (validatedBarcodeTypeFailure != null) {
            captureFailed(validatedBarcodeTypeFailure, true)
            return
        }

        // An already shared fragment takes priority, so a customScannerFragment assigned later is
        // ignored until dismiss clears the shared one.
        val fragmentToPresent = BarcodeScannerInstance.fragment ?: customScannerFragment ?: DefaultBarcodeScannerFragment()
        fragmentToPresent.scannerOptions = optionsToUse
        // Handlers are rebound on every call so a reused fragment reports to this plugin's current
        // mode.
        fragmentToPresent.setOnScannerSuccess(::captureSucceeded)
        fragmentToPresent.setOnScannerError(::captureFailed)
        BarcodeScannerInstance.fragment = fragmentToPresent
        val currentActivity = BarcodeScannerInstance.activity
        // An open scanner screen is told to scan again instead of launching a second activity.
        if (currentActivity != null) {
            log(this, taskName, "Reusing the existing barcode scanner UI", NimbusLogLevel.DEBUG)
            currentActivity.scan()
        } else {
            log(this, taskName, "Presenting the barcode scanner UI", NimbusLogLevel.DEBUG)
            val intent = Intent(appContext, BarcodeScannerActivity::class.java).apply {
                // SINGLE_TOP stops a second copy from being stacked if the scanner is already on
                // top.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (appContext !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (!optionsToUse.presentWithAnimation) {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
            }
            appContext.startActivity(intent)
        }
    }

    private fun doResumeCapture() {
        val taskName = getTaskName()
        nimbusTaskStarted(this, taskName)

        val serviceIsEnabled = serviceIsEnabled(this, mapOf("PluginTaskName" to taskName))

        if (!serviceIsEnabled.enabled) {
            captureFailed(BarcodeScannerFailure.serviceNotEnabled(appContext, serviceIsEnabled.error), true)
        } else {
            // Both the activity and the fragment must still be set by an earlier beginCapture;
            // after dismiss this branch always fails.
            if (BarcodeScannerInstance.activity == null || BarcodeScannerInstance.fragment == null) {
                val failureMessage = appContext.resources.getString(
                    R.string.failure_message_begin_before_resume
                )
                captureFailed(BarcodeScannerFailure.unknownReason(failureMessage), true)
            } else {
                BarcodeScannerInstance.activity?.scan()
            }
        }
    }

    internal fun defaultGetPermissions(permissions: Array<out String>, permissionRationaleText: String?, completion: () -> Unit) {
        // The completion runs whether or not the user granted permission; the grant flag is
        // dropped here.
        PermissionActivity.requestCameraPermission(appContext, permissionRationaleText) { permissionGranted ->
            completion()
        }
    }

    internal fun captureFailed(barcodeScannerFailure: BarcodeScannerFailure, dismissScanner: Boolean) {
        // Only the callback for the current mode is invoked; the other is null after any entry
        // point sets them.
        if (isDeprecatedCall) {
            deprecatedCallback?.invoke(null, barcodeScannerFailure)
        } else {
            callback?.invoke(arrayOf(), barcodeScannerFailure)
        }
        val taskName = getTaskName()
        val failureMessage = barcodeScannerFailure.localizedMessage
        // Logs the plain message when no localized message exists.
        log(this, taskName, failureMessage ?: barcodeScannerFailure.message, NimbusLogLevel.ERROR)
        nimbusTaskEnded(this, taskName, null, barcodeScannerFailure)
        // The failure is reported before dismissal, because dismiss nulls the callbacks and resets
        // the mode.
        if (dismissScanner) {
            dismiss()
        }
    }

    internal fun captureSucceeded(
        barcodes: Array<Barcode>,
        dismissScanner: Boolean,
    ) {
        val taskName = getTaskName()

        if (isDeprecatedCall) {
            // Only the first barcode is delivered; with an empty array no callback fires and the
            // task is not ended.
            val barcode = barcodes.firstOrNull()

            if (barcode != null) {
                log(this, taskName, "User successfully scanned a barcode of type ${barcode.type.name}", NimbusLogLevel.INFO)
                nimbusTaskEnded(this, taskName, hashMapOf("barcode_type" to barcode.type.name), null)
                deprecatedCallback?.invoke(barcode, null)
            }
        } else {
            // Type names are de-duplicated: three barcodes, two sharing a type, log a count of 3
            // but two names joined by ", ".
            val barcodeTypes = barcodes.map { it.type.name }.toSet().joinToString()
            log(this, taskName, "User successfully scanned ${barcodes.size} barcodes of types $barcodeTypes", NimbusLogLevel.INFO)
            nimbusTaskEnded(this, taskName, hashMapOf("barcode_type" to barcodeTypes), null)
            callback?.invoke(barcodes, null)
        }

        // Dismissal comes last so the callback and task name are read before dismiss resets them.
        if (dismissScanner) {
            dismiss()
        }
    }
}
