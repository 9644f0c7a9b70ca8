/*
 * Hosts the community web view and the prominent-disclosure screen as two fragments in one frame,
 * with the disclosure container added last so it draws on top. onCreate adds the fragments only on
 * a fresh start, then looks both up by container id, so the nav manager and the disclosure manager
 * get the live instances. Permission results go to the permission object that owns the request
 * code. The activity is its own main-thread coroutine scope, which is cancelled in onDestroy.
 */
package com.obnerex.community.activity

import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricLifecycleFacade
import com.obnerex.community.downloads.CommunityNativeDownloadManager
import com.obnerex.community.downloads.RestDownloadRequestProcessor
import com.obnerex.community.model.User
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.NavFragmentManager
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.permissions.PostNotificationsPermission
import com.obnerex.community.permissions.getContactsPermissionIfPresentInFacade
import com.obnerex.community.prominentdisclosures.ProminentDisclosureFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** The launcher: the community in a web view, with the prominent disclosures above it. */
class CommunitiesWebviewActivity : FragmentActivity(), CoroutineScope by MainScope() {
    val viewModel by lazy { MainViewModel(this) }
    internal val navFragmentManager = NavFragmentManager()
    val cameraPermission by lazy { CameraPermission(navFragmentManager) }
    val postNotificationsPermission by lazy { PostNotificationsPermission(viewModel) }
    private val permissions by lazy { listOf(cameraPermission, postNotificationsPermission, getContactsPermissionIfPresentInFacade()) }
    /**
     * Built on first use, so GlobalServices must be bound by then; its lateinit userManager is
     * read here.
     */
    internal val downloadManager by lazy {
        with(GlobalServices) {
            CommunityNativeDownloadManager(
                application, userManager.authKey, userManager.isLoggedIn, markerScope,
                RestDownloadRequestProcessor()
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply {
            addView(FrameLayout(context).apply { id = R.id.web_container })
            addView(FrameLayout(context).apply { id = R.id.disclosure_container })
        })
        // Only on a first start: after recreation the fragment manager restores both fragments
        // itself, and adding them again would stack duplicates. commitNow makes them findable on
        // the next lines.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.web_container, CommunityWebViewFragment())
                .add(R.id.disclosure_container, ProminentDisclosureFragment())
                .commitNow()
        }
        // The fragments are looked up rather than kept from the transaction, so a restored
        // fragment is the one used. The casts throw if a container holds another fragment type.
        navFragmentManager.freeze(supportFragmentManager.findFragmentById(R.id.web_container) as CommunityWebViewFragment)
        GlobalServices.prominentDisclosureManager.setProminentDisclosureFragment(
            supportFragmentManager.findFragmentById(R.id.disclosure_container) as ProminentDisclosureFragment
        )
        // The runtime notification permission exists only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            postNotificationsPermission.requestPermission(this)
        }
        if (GlobalServices.userManager.user is User.LoggedIn) {
            BiometricLifecycleFacade.instance.showBiometrics(this)
        }
    }

    @Deprecated("Permission results come back through the activity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The first permission whose code matches handles the result; a code that no permission
        // owns is ignored.
        this.permissions.firstOrNull { it.code() == requestCode }?.onResult(requestCode, grantResults, this)
    }

    override fun onDestroy() {
        // Cancels every coroutine launched in this activity's scope before teardown, so none
        // outlives the activity.
        cancel()
        super.onDestroy()
    }
}
