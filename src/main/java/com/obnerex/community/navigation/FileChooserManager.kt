/*
 * Keeps one pending page callback, with its params, from the page's request until the chooser's
 * result. showFileChooser stores them, then either shows the camera disclosure or launches the
 * chooser straight away. After a disclosure, the permission result goes to
 * handlePermissionsResult, which launches the chooser. The launcher registered at construction
 * passes the picked file to the pending callback and then clears it.
 */
package com.obnerex.community.navigation

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices

/**
 * Answers the page's file chooser: asks for the camera first (with its disclosure), then offers
 * the chooser, with the camera when it was granted, and hands the picked files to the page.
 */
class FileChooserManager(private val fragment: Fragment) {
    private var pending: ValueCallback<Array<Uri>>? = null
    private var params: FileChooserParams? = null

    /**
     * Only a single URI from the result's data is passed on; a cancelled result or one without
     * data answers null.
     */
    private val chooser = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // As FileChooserParams.parseResult, which needs the system WebView
        pending?.onReceiveValue(if (it.resultCode == Activity.RESULT_OK) it.data?.data?.let { uri -> arrayOf(uri) } else null)
        pending = null
    }

    fun showFileChooser(callback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // An earlier request still open is answered with null before it is replaced, so no
        // callback is left unanswered.
        pending?.onReceiveValue(null)
        pending = callback
        params = fileChooserParams
        val activity = fragment.requireActivity() as CommunitiesWebviewActivity
        if (activity.cameraPermission.needsGrant(activity)) {
            GlobalServices.prominentDisclosureManager.showDisclosureFor(activity.cameraPermission)
        } else {
            launchChooser(withCamera = true)
        }
        return true
    }

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        val activity = fragment.activity as? CommunitiesWebviewActivity ?: return
        // Results under other codes are ignored, as are results that arrive when no page request
        // is waiting.
        if (pending == null || requestCode != activity.cameraPermission.code()) return
        // A denied or empty result still opens the chooser, just without the camera.
        launchChooser(withCamera = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    private fun launchChooser(withCamera: Boolean) {
        // params is set in showFileChooser before any launch, and handlePermissionsResult only
        // reaches here while a request is pending.
        val intent = Intent.createChooser(params!!.createIntent(), null)
        if (withCamera) {
            // The camera capture intent is offered beside the page's own picker inside the system
            // chooser.
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        }
        chooser.launch(intent)
    }
}
