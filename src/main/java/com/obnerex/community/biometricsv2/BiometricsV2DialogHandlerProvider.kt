/*
 * Chooses which enrollment dialog handler the v2 flow uses. It returns the real
 * CommunitiesBiometricsV2DialogHandler only when the v2 flag is on and the user manager reports
 * IsLoggedIn, and a no-op handler otherwise.
 */
package com.obnerex.community.biometricsv2

import android.content.Context

import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.AuthState
import com.obnerex.community.service.UserManager

internal object BiometricsV2DialogHandlerProvider {
    /**
     * The defaults read the flag and GlobalServices.userManager at call time; callers may pass
     * explicit values instead.
     */
    fun getInstance(
        context: Context,
        communitiesBiometricsService: CommunitiesBiometricsService?,
        isBiometricsV2Enabled: Boolean = ShowLoginActivityObserver.isBiometricsV2Enabled(),
        userManager: UserManager = GlobalServices.userManager
    ): BiometricsV2DialogHandler {
        return if (isBiometricsV2Enabled && userManager.authState == AuthState.IsLoggedIn) {
            CommunitiesBiometricsV2DialogHandler(context, communitiesBiometricsService)
        } else {
            NoOpBiometricsV2DialogHandler()
        }
    }
}
