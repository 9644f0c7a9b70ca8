package com.obnerex.community.model

import android.os.Bundle

/**
 * The app's user: a guest, or a logged-in user named by its account's community-level file suffix, with
 * the account as a bundle.
 */
sealed class User {
    abstract val bundle: Bundle?

    object Guest : User() {
        override val bundle: Bundle? = null
    }

    class LoggedIn(val id: String, override val bundle: Bundle) : User()
}
