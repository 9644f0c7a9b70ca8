/*
 * Wraps content in a Material 3 theme whose light or dark variant follows the system setting
 * unless darkTheme is passed. On Android 12 (API S) and later, with dynamicColor left true, colors
 * come from the device's dynamic scheme and facadePrimaryColor is ignored. Otherwise the default
 * light or dark scheme is used with only its primary color replaced.
 */
package com.obnerex.community.prominentdisclosures.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun CommunitiesAndroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    facadePrimaryColor: Int,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // facadePrimaryColor is read as a packed ARGB int, e.g. 0xFF0000FF gives opaque blue.
        darkTheme -> darkColorScheme(primary = Color(facadePrimaryColor))
        else -> lightColorScheme(primary = Color(facadePrimaryColor))
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
