package com.obnerex.community.permissions

import android.app.Activity

/** A permission that decides by itself whether to show its disclosure. */
interface RequestablePermission {
    fun requestPermission(activity: Activity)
}
