/*
 * Declares the calls of one write on the event store: setting and deleting keyed strings, writing
 * actions, deleting sent events, committing, counting and releasing.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A write transaction on the event database.
 */
interface EventWriter {
    void putValue(String key, String value);

    void deleteValue(String key);

    void writeActions(List<ActionPayload> actions);

    void deleteSent(List<JSONObject> sent);

    void commit();

    int count();

    void release();
}
