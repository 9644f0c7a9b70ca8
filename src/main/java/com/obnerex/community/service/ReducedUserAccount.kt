/*
 * Holds the login token, community URL and extra OAuth values; host reduces the URL to https plus
 * its host, or returns the raw URL if parsing throws.
 */
package com.obnerex.community.service

import java.net.URI

data class ReducedUserAccount(
    val authToken: String?,
    val communityUrl: String?,
    val additionalOauthValues: Map<String, String>,
) {
    internal val host get() = try {
        URI.create(communityUrl).host?.let { "https://$it" }
    } catch (throwable: Throwable) {
        communityUrl
    }
}
