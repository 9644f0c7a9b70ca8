/*
 * Material 3 typography, with every default text style left unchanged.
 */
package com.obnerex.community.prominentdisclosures.ui.theme

import androidx.compose.material3.Typography

val typography = Typography()
