/*
 * Points the SDK's login at the facade's community URL and logs the URL it set.
 */
package com.obnerex.community.service

import com.obnerex.community.data.Logger
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.mysalesforce.facade.api.FacadeCompat

/** Points the SDK's login at the facade's community. */
internal class LoginServerManager(private val sdkManager: SalesforceSDKManager, private val facade: FacadeCompat) {
    fun bind(logger: Lazy<Logger>) {
        // A null communityUrl, from a facade without servers, is assigned as is.
        sdkManager.loginOptions.loginUrl = facade.communityUrl
        logger.value.i("Login server: ${facade.communityUrl}")
    }
}
