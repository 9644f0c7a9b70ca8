package com.obnerex.community.marketingcloud

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.push.PushMessaging

/**
 * Marketing Cloud push for the facade's push configurations: installed at start, and pushes
 * flow once the user allows notifications.
 */
class MarketingCloudManager(private val context: Context) {
    var pushEnabled = false
        private set

    fun enablePush() {
        pushEnabled = true
        SalesforceSDKManager.getInstance().userAccountManager.currentUser?.let { PushMessaging.register(context, it) }
    }

    internal fun onInstall() {
        if (ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            enablePush()
        }
    }
}

fun MarketingCloudManager.install() = onInstall()
