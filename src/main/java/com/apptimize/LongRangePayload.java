/*
 * Event payload holding a start and an end time from its builder and writing them as the start and
 * end fields of its JSON; create() returns a builder set to the GAP type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gap event: the time range for which no events were recorded.
 */
class LongRangePayload extends ActionPayload {
    private final long startTime;
    private final long endTime;

    static LongFilterBuilder<?> create() {
        return new LongRangeBuilder(PayloadTypes.GAP);
    }

    protected LongRangePayload(LongFilterBuilder<?> builder) {
        super(builder);
        this.startTime = LongFilterBuilder.startTimeOf(builder);
        this.endTime = LongFilterBuilder.endTimeOf(builder);
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException {
        object.put("start", startTime);
        object.put("end", endTime);
    }
}
