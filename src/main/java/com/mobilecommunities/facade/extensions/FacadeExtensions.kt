/*
 * Derives build-type flags from the facade: a buildType of "playground" in any letter case gives
 * Playground, and every other value gives Production. isLWR just exposes lwr.
 */
package com.mobilecommunities.facade.extensions

import com.salesforce.mysalesforce.facade.api.FacadeCompat

sealed class BuildTypeX {
    object Playground : BuildTypeX()
    object Production : BuildTypeX()
}

val FacadeCompat.buildTypeX: BuildTypeX
    get() = if (buildType.equals("playground", ignoreCase = true)) BuildTypeX.Playground else BuildTypeX.Production

val FacadeCompat.isPlayground: Boolean get() = buildTypeX is BuildTypeX.Playground

val FacadeCompat.isLWR: Boolean get() = lwr
