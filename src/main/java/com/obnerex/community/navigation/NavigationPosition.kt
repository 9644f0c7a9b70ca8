package com.obnerex.community.navigation

import androidx.fragment.app.Fragment

/** The screen the native navigation currently shows. */
interface NativeNavigationManager {
    suspend fun current(): Fragment?
}

/** Where the user is in the navigation tabs; first and current wait until the tabs are set. */
internal interface NavigationPosition : NativeNavigationManager {
    fun isReady(): Boolean
    suspend fun first(): CommunityWebViewFragment
    override suspend fun current(): CommunityWebViewFragment?
    suspend fun isWebViewFragment(): Boolean
}

/** How the tabs are laid out: one community context, or several with an overflow tab. */
sealed class Experience {
    object SingleContext : Experience()
    class OverflowSupported(val overflowIndex: Int) : Experience()
}
