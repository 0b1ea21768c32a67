package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimeRangeEvent extends ActionPayload {
    private long firstTimestamp;
    private long lastTimestamp;
    private long eventCount;

    public static TimeRangeEventBuilder<?> create() {
        return new FlagBuilder(PayloadTypes.SERVER_RESPONSE);
    }

    @Override
    protected void writeJson(JSONObject o) throws JSONException {
        o.put("", firstTimestamp);
        o.put("", lastTimestamp);
        o.put("", eventCount);
    }

    protected TimeRangeEvent(TimeRangeEventBuilder<?> builder) {
        super(builder);
        this.firstTimestamp = TimeRangeEventBuilder.getFirstTimestamp(builder);
        this.lastTimestamp = TimeRangeEventBuilder.getLastTimestamp(builder);
        this.eventCount = TimeRangeEventBuilder.getEventCount(builder);
    }

}
