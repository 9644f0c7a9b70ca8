package com.obnerex.community.security

import android.app.Activity
import android.app.Application
import com.obnerex.community.model.User
import com.obnerex.community.service.UserManager
import okhttp3.OkHttpClient
import java.io.File

/**
 * Holds the app's security set-up and the user of the current session. A logged-in user's cached app
 * data lives in the cache directory under the user's id and is deleted when the session is cleaned.
 */
object CommunitySecurity {
    var application: Application? = null
        private set
    var userManager: UserManager? = null
        private set
    var okHttpClient: OkHttpClient? = null
        private set
    /** The dev-info and shared-cookie activities. */
    var activities: List<Class<out Activity>> = emptyList()
        private set
    @Volatile var sessionUser: User? = null
        private set

    fun init(
        application: Application,
        userManager: UserManager,
        okHttpClient: OkHttpClient,
        devInfoActivity: Class<out Activity>,
        sharedCookieActivity: Class<out Activity>,
    ) {
        this.application = application
        this.userManager = userManager
        this.okHttpClient = okHttpClient
        activities = listOf(devInfoActivity, sharedCookieActivity)
    }

    fun setSession(user: User) {
        sessionUser = user
    }

    fun cleanSession(user: User) {
        if (user is User.LoggedIn) application?.let { File(it.cacheDir, user.id).deleteRecursively() }
        sessionUser = null
    }
}
