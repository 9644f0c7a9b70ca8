/*
 * Decides which permission disclosures to show and drives a ProminentDisclosureFragment to display
 * them, one batch at a time. disclosuresInAction serves as the busy flag: a request that arrives
 * while it is true is added to queued instead of being shown, and runQueuedDisclosures later
 * drains that list through showDisclosuresFor. The overloads without a fragment use the one stored
 * by setProminentDisclosureFragment, and do nothing until it has been set. In this class the flag
 * is cleared only when a request leaves nothing to show, or when setStopped is called from
 * outside.
 */
package com.obnerex.community.prominentdisclosures

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.permissions.Permission
import com.obnerex.community.scopes.BackgroundScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class ProminentDisclosureManagerImpl : ProminentDisclosureManager, CoroutineScope by BackgroundScope {

    private var permissionFragment: ProminentDisclosureFragment? = null
    override val disclosuresInAction: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Holds permissions deferred while busy or because the fragment had the wrong type. Nothing
     * removes duplicates, so the same permission can be queued more than once.
     */
    private val queued = mutableListOf<Permission>()

    fun setProminentDisclosureFragment(fragment: ProminentDisclosureFragment) {
        permissionFragment = fragment
    }

    override fun requestPermission(fragment: Fragment, disclosures: List<DisclosureInfo>, index: Int) {
        // An out-of-range index does nothing, e.g. index 3 on a list of 3 disclosures.
        if (index in disclosures.indices) {
            disclosures[index].apply {
                requestPermission(fragment.requireActivity())
            }
        }
    }

    override fun showDisclosuresFor(fragment: Fragment, permission: List<Permission>) {
        // A deferred list is queued whole, including permissions that may not need a grant. Those
        // are only filtered out when the queue is drained.
        if (disclosuresInAction.value || fragment !is ProminentDisclosureFragment) {
            queued.addAll(permission)
            return
        }
        // The flag is set before the infos are built, so any request made meanwhile is queued. It
        // is cleared below if nothing survives the filtering.
        setRunning()

        // One permission can yield several infos. An info is kept if it has any usage description,
        // even a blank one, while the single-permission path needs at least one non-blank
        // description.
        permission.filter {
            it.needsGrant(fragment.requireActivity())
        }.flatMap {
            it.buildDisclosureInfo(fragment.requireActivity())
        }.filter { disclosureInfo ->
            disclosureInfo?.usageDescriptions.isNullOrEmpty().not()
        }.filterNotNull().apply {
            if (isEmpty()) {
                setStopped()
            } else {
                show(fragment, this)
            }
        }
    }

    override fun showDisclosuresFor(permissions: List<Permission>) {
        permissionFragment?.let {
            showDisclosuresFor(it, permissions)
        }
    }

    override fun showDisclosureFor(fragment: Fragment, permission: Permission) {
        // These checks run before the busy check, so a permission that needs no grant is never
        // queued. A disclosure already showing stays in action.
        if (fragment !is ProminentDisclosureFragment || !permission.needsGrant(fragment.requireActivity())) {
            return
        }

        if (disclosuresInAction.value) {
            queued.add(permission)
            return
        }

        setRunning()
        permission.buildDisclosureInfo(fragment.requireActivity()).filterNotNull().filter { disclosureInfo ->
            disclosureInfo.usageDescriptions.any { it.isNullOrBlank().not() }
        }.apply {
            if (isEmpty()) {
                setStopped()
            } else {
                show(fragment, this)
            }
        }
    }

    override fun showDisclosureFor(permission: Permission) {
        permissionFragment?.let {
            showDisclosureFor(it, permission)
        }
    }

    override fun runQueuedDisclosures(fragment: Fragment) {
        // A detached fragment with no activity makes this a no-op. The coroutine runs in the
        // activity's lifecycle scope, so it is cancelled if the activity is destroyed during the
        // 5-second wait.
        fragment.activity?.lifecycleScope?.launch {
            // wait before running the queued disclosures
            delay(5000)
            if (queued.isNotEmpty()) {
                // The queue is copied and cleared before showing. Permissions queued again by this
                // call, e.g. because a batch is already showing, go into the emptied list and are
                // kept.
                showDisclosuresFor(fragment, queued.toList().also { queued.clear() })
            }
        }
    }

    private fun show(fragment: ProminentDisclosureFragment, infos: List<DisclosureInfo>) {
        disclosuresInAction.value = true
        // The fragment gets this manager before it is shown, so it can call back into setStopped
        // or requestPermission.
        fragment.setDisclosureManager(this)
        fragment.updateDisclosures(infos.toMutableList())
        fragment.show()
    }

    override fun setRunning() {
        disclosuresInAction.value = true
    }

    override fun setStopped() {
        disclosuresInAction.value = false
    }
}
