package com.obnerex.community.service

import com.salesforce.androidsdk.accounts.UserAccount

/** No account gives one with no token, no community URL and no OAuth values. */
fun UserAccount?.asReducedUserAccount() =
    ReducedUserAccount(this?.authToken, this?.communityUrl, this?.additionalOauthValues ?: emptyMap())
