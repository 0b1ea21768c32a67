/*
 * Immutable pair of long bounds that serializes to a JSON object with start and end fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One time range of an experiments event.
 */
class ListEntry {
    private final long start;
    private final long end;

    ListEntry(long start, long end) {
        this.start = start;
        this.end = end;
    }

    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }

    /**
     * Each put returns the same JSONObject, so the chain fills a single object.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("start", start).put("end", end);
    }
}
