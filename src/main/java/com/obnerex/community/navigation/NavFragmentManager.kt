/*
 * Keeps the fragments behind the navigation tabs and reports which web view fragment is first and
 * which is current. One freeze overload must run to record the first web view fragment, the tab
 * list and the experience, and to mark the manager ready; until then current() and first()
 * suspend.
 */
package com.obnerex.community.navigation

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CompletableDeferred

internal class NavFragmentManager : NavigationPosition, Iterable<Fragment> {
    @Suppress("MemberVisibilityCanBePrivate")
    lateinit var experience: Experience
        private set
    val isExperienceInitialized get() = ::experience.isInitialized
    private var isFrozen = false

    private val navFragments = mutableListOf<Fragment>()
    private val first = CompletableDeferred<CommunityWebViewFragment>()
    var currentIdx = 0

    override fun isReady() = isFrozen

    override fun iterator(): Iterator<Fragment> =
        navFragments.iterator()

    override suspend fun first() = first.await()

    override suspend fun current() = if (navFragments.isEmpty()) {
        first.await()
    } else {
        // Once frozen, the current tab decides; it may not be a web view fragment
        val navFragment = navFragments.getOrNull(currentIdx) as? CommunityWebViewFragment
        when (isFrozen) {
            true -> navFragment
            false -> first.await()
        }
    }

    /**
     * A null from current() means the selected tab is not a web view fragment.
     */
    override suspend fun isWebViewFragment() = current() != null

    private fun setFirst(navFragment: CommunityWebViewFragment) {
        // Completing resumes callers suspended in first() or current(); a later completion is
        // ignored.
        first.complete(navFragment)

        navFragments.add(navFragment)
    }

    fun freeze(first: CommunityWebViewFragment) {
        setFirst(first)
        experience = Experience.SingleContext
        isFrozen = true
    }

    fun freeze(contexts: List<Fragment>, overflow: Fragment) {
        contexts.first { it is CommunityWebViewFragment && it.mainFragment }
            .let { setFirst(it as CommunityWebViewFragment) }

        navFragments.addAll(contexts.drop(1))
        navFragments.add(overflow)
        // The overflow fragment is always last, so its index is size - 1.
        experience = Experience.OverflowSupported(navFragments.size - 1)
        isFrozen = true
    }
}
