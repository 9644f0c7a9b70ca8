// Stand-in for the Mobile SDK's InstrumentationEventBuilder: builds one instrumentation event (name, type,
// start and end times, attributes) as JSON.
package com.salesforce.androidsdk.analytics.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentationEventBuilder {
    private final JSONObject event = new JSONObject();

    public InstrumentationEventBuilder name(String name) { return put("name", name); }
    public InstrumentationEventBuilder eventType(String eventType) { return put("eventType", eventType); }
    public InstrumentationEventBuilder startTime(long startTime) { return put("startTime", startTime); }
    public InstrumentationEventBuilder endTime(long endTime) { return put("endTime", endTime); }
    public InstrumentationEventBuilder attributes(JSONObject attributes) { return put("attributes", attributes); }

    /**
     * Checks only that a name is set and returns a JSONObject copy; the SDK's buildEvent returns
     * an InstrumentationEvent and throws EventBuilderException.
     */
    public JSONObject buildEvent() {
        if (!event.has("name")) throw new IllegalStateException("An event needs a name");
        try {
            return new JSONObject(event.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private InstrumentationEventBuilder put(String key, Object value) {
        try {
            event.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
