package com.obnerex.community.ailtn

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.scopes.BackgroundScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** A service whose events are worth logging for as long as the app runs. */
interface LogSource {
    val logEvents: Flow<String>
}

/** Logs every event of this source, for the lifetime of the process. */
fun LogSource.logForever() {
    BackgroundScope.launch { logEvents.collect { GlobalServices.logger.i(it) } }
}
