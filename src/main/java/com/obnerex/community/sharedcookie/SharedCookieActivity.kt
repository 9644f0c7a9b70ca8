package com.obnerex.community.sharedcookie

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.app.GlobalServices
import kotlinx.coroutines.launch

/** Sets the session cookies in the web view's cookie store, then closes. */
class SharedCookieActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            GlobalServices.userManager.setCookies()
            finish()
        }
    }
}
