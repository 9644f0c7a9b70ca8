package com.obnerex.community.ailtn

import android.webkit.JavascriptInterface
import com.obnerex.community.model.User
import org.json.JSONObject

/** The device attributes that the community page reads through the web view's bridge. */
object InternalBridgeJsInterface {
    @Volatile
    private var deviceAttributes = JSONObject()

    fun setDeviceAttributes(user: User) {
        deviceAttributes = JSONObject()
            .put("isGuest", user is User.Guest)
            .put("userId", (user as? User.LoggedIn)?.id)
    }

    @JavascriptInterface
    fun getDeviceAttributes(): String = deviceAttributes.toString()
}
