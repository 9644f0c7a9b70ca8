/*
 * Delegates process start-up to CommunitiesAppPresenter once the application is created.
 */
package com.obnerex.community.app

import android.app.Application

class CommunitiesApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CommunitiesAppPresenter(this).onCreate()
    }
}
