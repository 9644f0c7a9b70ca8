/*
 * Gets the camera permission for code that has only a Context: requestCameraPermission answers
 * true at once when the permission is held, otherwise stores the callback and starts this
 * activity, which asks the system, after a rationale dialog when due, and gives the stored
 * callback at most one answer.
 */
package com.salesforce.nimbus.plugin.barcodescanner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Asks for the camera, showing the rationale first when Android advises one; leaving it counts as refused. */
class PermissionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rationale = intent.getStringExtra(EXTRA_RATIONALE)
        // The rationale shows only when the caller gave one and Android advises it.
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Not cancellable, so only a button closes it; Cancel finishes, and onDestroy answers
            // false.
            AlertDialog.Builder(this)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> request() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                .show()
        } else {
            request()
        }
    }

    private fun request() = ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is interrupted, counts as refused.
        answer(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        finish()
    }

    override fun onDestroy() {
        // A rotation destroys without finishing and keeps the callback waiting; after a result
        // pending is already null, so this does nothing.
        if (isFinishing) answer(false)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_RATIONALE = "rationale"
        private const val REQUEST_CODE = 1
        @Volatile
        private var pending: ((Boolean) -> Unit)? = null

        private fun answer(granted: Boolean) {
            pending?.invoke(granted)
            pending = null
        }

        fun requestCameraPermission(context: Context, rationale: String?, callback: (granted: Boolean) -> Unit) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                callback(true)
                return
            }
            // A new request replaces a stored callback that has not yet been answered.
            pending = callback
            context.startActivity(
                Intent(context, PermissionActivity::class.java)
                    .putExtra(EXTRA_RATIONALE, rationale)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
