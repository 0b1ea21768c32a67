package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A read session on the event database.
 */
interface Session {
    /**
     * Ends the session; callers invoke it in finally after each use.
     */
    void reset();

    List<JSONObject> getEntries();

    void flush();

    String getString(String key);

    JSONObject getJson();

    int size();
}
