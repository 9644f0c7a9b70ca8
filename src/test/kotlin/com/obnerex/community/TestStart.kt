package com.obnerex.community

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.until
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLog

/**
 * Waits for the start's upgrade handling: a new test device has no stored version code, which
 * counts as an upgrade from before 9.1 and logs out (for a guest, it clears the cookies).
 */
internal fun awaitStartUpgrade() {
    if (runBlocking { GlobalServices.upgradeManager.upgradeSharedFlow.first() }.first == 0) {
        until { ShadowLog.getLogsForTag("Community").map { it.msg }.dropWhile { "9.1" !in it }.any { it.startsWith("Cleared") } }
    }
}

/** Puts [account] in place as the login flow would, once the start is done, and refreshes the session. */
internal fun logIn(account: UserAccount) {
    awaitStartUpgrade()
    GlobalServices.sdkManager.userAccountManager.currentUser = account
    runBlocking { GlobalServices.userManager.refresh() }
}
