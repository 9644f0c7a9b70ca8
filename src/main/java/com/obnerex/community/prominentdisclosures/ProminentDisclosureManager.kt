package com.obnerex.community.prominentdisclosures

import androidx.fragment.app.Fragment
import com.obnerex.community.permissions.Permission
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shows the disclosures of permissions that still need a grant, one run at a time; those asked for
 * during a run are queued and replayed by runQueuedDisclosures.
 */
interface ProminentDisclosureManager {
    val disclosuresInAction: MutableStateFlow<Boolean>

    fun requestPermission(fragment: Fragment, disclosures: List<DisclosureInfo>, index: Int)

    fun showDisclosuresFor(fragment: Fragment, permission: List<Permission>)

    fun showDisclosuresFor(permissions: List<Permission>)

    fun showDisclosureFor(fragment: Fragment, permission: Permission)

    fun showDisclosureFor(permission: Permission)

    fun runQueuedDisclosures(fragment: Fragment)

    fun setRunning()

    fun setStopped()
}
