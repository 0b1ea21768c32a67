package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A write transaction on the event database.
 */
interface EventWriter {
    void recordEvent(String key, String value);

    void recordMetric(String key);

    void writeActions(List<ActionPayload> actions);

    void writePayloads(List<JSONObject> sent);

    void commit();

    int count();

    void release();
}
