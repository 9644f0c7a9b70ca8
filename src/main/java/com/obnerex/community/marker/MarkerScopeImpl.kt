package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends each marker as an event (type "mark", "error" or "span") to the analytics manager current at
 * that time. A span is sent at [end] with the callback given to [start]; an [end] without [start] is
 * dropped.
 */
class MarkerScopeImpl<T : Enum<T>>(
    private val analyticsManager: () -> SalesforceAnalyticsManager
) : MarkerScope<T> {

    private val started = ConcurrentHashMap<T, Pair<Long, InstrumentationEventBuilder.() -> Unit>>()

    override fun mark(event: T, callback: InstrumentationEventBuilder.() -> Unit) =
        send(event, "mark", System.currentTimeMillis(), callback)

    override fun markError(event: T, callback: InstrumentationEventBuilder.() -> Unit) =
        send(event, "error", System.currentTimeMillis(), callback)

    override fun start(event: T, timeBefore: Long, callback: InstrumentationEventBuilder.() -> Unit) {
        started[event] = (System.currentTimeMillis() - timeBefore) to callback
    }

    override fun end(event: T) {
        started.remove(event)?.let { (startTime, callback) -> send(event, "span", startTime, callback) }
    }

    private fun send(event: T, type: String, startTime: Long, callback: InstrumentationEventBuilder.() -> Unit) {
        val builder = InstrumentationEventBuilder()
            .name(event.name)
            .eventType(type)
            .startTime(startTime)
            .endTime(System.currentTimeMillis())
        builder.callback()
        analyticsManager().addEvent(builder.buildEvent())
    }
}
