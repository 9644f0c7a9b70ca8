package com.obnerex.community.prominentdisclosures

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.permissions.Permission
import java.util.EnumSet

/** Where a disclosure's permission is asked for: by a Nimbus plugin or by the app itself. */
enum class DisclosureSource { NIMBUS, MSDK }

/** What the disclosure screen shows before its permission is requested. */
interface DisclosureInfo {
    val permission: Permission

    @get:StringRes
    val header: Int

    val usageDescriptions: List<String?>

    @get:DrawableRes
    val icon: Int

    fun requestPermission(activity: FragmentActivity)
}

data class DisclosureInfoImpl(
    override val permission: Permission,
    val sources: EnumSet<DisclosureSource>,
    @StringRes override val header: Int,
    override val usageDescriptions: List<String?>,
    @DrawableRes override val icon: Int,
) : DisclosureInfo {
    override fun requestPermission(activity: FragmentActivity) = permission.request(activity)
}
