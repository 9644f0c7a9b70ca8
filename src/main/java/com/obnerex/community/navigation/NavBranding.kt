package com.obnerex.community.navigation

import kotlinx.serialization.Serializable

/**
 * Standard way to configure branding of the navigation bar and tabs.
 *
 * [barTintColor] is the color that should be used for the overall bar, and [barTransparency] tells whether the bar is transparent.
 * Every color is optional and is serialized with [ColorSerializer].
 *
 * @property iconTintColor tint color of the icons in the navigation bar.
 * @property iconTintColorUnselected tint color of the unselected icons in the navigation bar.
 * @property barTintColor color of the navigation bar.
 * @property barTransparency set to true if the navigation bar is transparent.
 * @property textColor color to use for the text of the items in the navigation bar.
 * @property textColorUnselected color to use for the text of the unselected items in the navigation bar.
 */
@Serializable
data class NavBranding(
    @Serializable(with = ColorSerializer::class)
    val iconTintColor: Int? = null,
    @Serializable(with = ColorSerializer::class)
    val iconTintColorUnselected: Int? = null,
    @Serializable(with = ColorSerializer::class)
    val barTintColor: Int? = null,
    val barTransparency: Boolean? = false,
    @Serializable(with = ColorSerializer::class)
    val textColor: Int? = null,
    @Serializable(with = ColorSerializer::class)
    val textColorUnselected: Int? = null,
)
