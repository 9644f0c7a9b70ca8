package com.obnerex.community.navigation

import android.content.Context
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.obnerex.community.app.GlobalServices
import java.io.File
import java.net.URI

@JsonIgnoreProperties(ignoreUnknown = true)
data class NativeNavigation(val menuItems: List<NavigationMenuItem>?)

@JsonIgnoreProperties(ignoreUnknown = true)
data class NavigationMenuItem(val targetUrl: URI)

/** The navigation drawer's menu, kept by the app in [NAVIGATION_FILE] of its files. */
internal class DrawerManager(private val context: Context) {
    var navigation: NativeNavigation? = null
        private set

    fun install() {
        val file = File(context.filesDir, NAVIGATION_FILE)
        navigation = if (file.exists()) jacksonObjectMapper().readValue<NativeNavigation>(file) else null
    }

    companion object {
        const val NAVIGATION_FILE = "native_navigation.json"
    }
}

/** The installed drawer's menu, or null when the app keeps none. */
fun getParsedNativeNavigationJson(): NativeNavigation? = GlobalServices.drawerManager.navigation
