/*
 * Shows the capture's shared fragment and registers itself in BarcodeScannerInstance; scan and
 * dismiss run on the UI thread, and a finish not started by dismiss reports a user-dismissed
 * failure.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Shows [BarcodeScannerInstance.fragment]; leaving it without a result fails the capture as dismissed. */
class BarcodeScannerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = BarcodeScannerInstance.fragment
        if (fragment == null) {
            finish()
            return
        }
        BarcodeScannerInstance.activity = this
        // On recreation the fragment is restored by the manager, so it is added only on the first
        // create.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }

    fun scan() = runOnUiThread { BarcodeScannerInstance.fragment?.scan() }

    fun dismiss() = runOnUiThread {
        // Unregistering first keeps onDestroy from reporting this close as a user dismissal.
        if (BarcodeScannerInstance.activity === this) BarcodeScannerInstance.activity = null
        finish()
    }

    override fun onDestroy() {
        if (isFinishing && BarcodeScannerInstance.activity === this) {
            BarcodeScannerInstance.fragment?.failed(BarcodeScannerFailure.userDismissedScanner(this), true)
        }
        super.onDestroy()
    }
}
