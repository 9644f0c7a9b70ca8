package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import org.json.JSONObject

/**
 * Records markers as instrumentation events: a point ([mark], [markError]) or a span from [start] to
 * [end]. The callback adds to the event, e.g. its attributes.
 */
interface MarkerScope<T> {
    fun mark(event: T, callback: InstrumentationEventBuilder.() -> Unit = {})
    fun markError(event: T, callback: InstrumentationEventBuilder.() -> Unit = {})

    /** Starts a span that began [timeBefore] ms ago. */
    fun start(event: T, timeBefore: Long = 0L, callback: InstrumentationEventBuilder.() -> Unit = {})
    fun end(event: T)
}

/** Sets the event's attributes; a null value is kept as JSON null. */
fun InstrumentationEventBuilder.setAttributes(vararg attributes: Pair<String, Any?>) {
    this.attributes(JSONObject().apply { attributes.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } })
}
