/*
 * Implements Session with no storage behaviour: queries return empty, null or zero results, reset
 * and flush do nothing, and the StorageHelper is only held.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReadWriteSession implements Session {
    @Override public void reset() {
    }

    final StorageHelper helper;
    public ReadWriteSession(StorageHelper helper) {
        this.helper = helper;
    }

    @Override
    public List<JSONObject> getEntries() {
        // A new list per call, so a caller adding to it does not change later results.
        return new ArrayList<>();
    }

    @Override
    public void flush() {
    }

    @Override
    public String getString(String key) {
        return null;
    }

    @Override
    public JSONObject getJson() {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }
}
