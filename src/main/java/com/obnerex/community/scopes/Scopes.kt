package com.obnerex.community.scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** App-wide scope for background work; one failing child does not cancel the others. */
object BackgroundScope : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.IO
}

/** App-wide scope on the main thread. */
object AppScope : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.Main
}
