package com.obnerex.community

import android.os.Looper
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Runs main-thread work, its clock following, until [done] holds (5 s at most). */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        assertTrue(System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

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
