/*
 * Carries a batch's first and last sequence numbers and a server time, copied from its builder and
 * written as three JSON fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimeRangeEvent extends ActionPayload {
    private long firstSequence;
    private long lastSequence;
    private long serverTime;

    /**
     * The returned builder is tagged SERVER_RESPONSE.
     */
    public static TimeRangeEventBuilder<?> create() {
        return new FlagBuilder(PayloadTypes.SERVER_RESPONSE);
    }

    @Override
    protected void writeJson(JSONObject o) throws JSONException {
        o.put("", firstSequence);
        o.put("", lastSequence);
        o.put("", serverTime);
    }

    protected TimeRangeEvent(TimeRangeEventBuilder<?> builder) {
        super(builder);
        this.firstSequence = TimeRangeEventBuilder.getFirstSequence(builder);
        this.lastSequence = TimeRangeEventBuilder.getLastSequence(builder);
        this.serverTime = TimeRangeEventBuilder.getServerTime(builder);
    }

}
