/*
 * Hosts a community page in a web view with JavaScript on, a bridge object exposed to scripts as
 * "InternalBridge", downloads handed to the hosting activity's download manager, and file inputs
 * answered by a FileChooserManager. The manager is created in onCreate, so its activity-result
 * launcher is registered before any view exists. onCreateView builds the CommunityWebView, keeps
 * it in engine until onDestroyView, and loads the community URL current at that moment, if one is
 * set.
 */
package com.obnerex.community.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import kotlinx.coroutines.launch

/** A community page in a web view; the main fragment opens the facade's community URL. */
class CommunityWebViewFragment : Fragment() {
    /**
     * Without arguments the fragment counts as main; if arguments exist but lack the MAIN_FRAGMENT
     * key, Bundle.getBoolean gives false.
     */
    val mainFragment: Boolean get() = arguments?.getBoolean(MAIN_FRAGMENT) ?: true

    var engine: CommunityWebView? = null
        private set

    private lateinit var fileChooserManager: FileChooserManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileChooserManager = FileChooserManager(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        CommunityWebView(requireContext()).also { web ->
            engine = web
            web.settings.javaScriptEnabled = true
            web.webViewClient = WebViewClient()
            web.webChromeClient = CommunityWebChromeClient(fileChooserManager)
            web.addJavascriptInterface(InternalBridgeJsInterface, "InternalBridge")
            // The host must be a CommunitiesWebviewActivity, or this cast throws; the activity
            // also serves as the coroutine scope for downloads.
            val activity = requireActivity() as CommunitiesWebviewActivity
            web.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                activity.launch {
                    activity.downloadManager.enqueue(url, userAgent, contentDisposition, mimetype, contentLength)
                }
            }
            // Only the value present at view creation is loaded; later changes to the flow are not
            // followed here.
            CurrentCommunityUrlManager.currentCommunityUrl.value?.let { web.loadUrl(it) }
        }

    override fun onDestroyView() {
        // Cleared so engine is null rather than a destroyed view once the fragment's view is gone.
        engine = null
        super.onDestroyView()
    }

    companion object {
        const val MAIN_FRAGMENT = "mainFragment"
    }
}

class CommunityWebView(context: Context) : WebView(context) {
    /**
     * Narrows the type so callers can reach fileChooserManager; gives null when a client of
     * another type is set.
     */
    override fun getWebChromeClient(): CommunityWebChromeClient? = super.getWebChromeClient() as? CommunityWebChromeClient
}

class CommunityWebChromeClient(val fileChooserManager: FileChooserManager) : WebChromeClient() {
    /**
     * The manager returns true in every case, which tells the web view the callback will be
     * answered later.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<android.net.Uri>>,
        fileChooserParams: FileChooserParams
    ) = fileChooserManager.showFileChooser(filePathCallback, fileChooserParams)
}
