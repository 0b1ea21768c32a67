/*
 * Implements Session by passing each read to the StorageHelper together with the handle from
 * StorageAccessBase. reset maps to release, flush to commit, and size to count, all inherited from
 * the base class. Entries, single values and the latest JSON all come from the helper, read
 * through that same handle.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A read session on an existing event database.
 */
class ReadOnlySession extends StorageAccessBase implements Session {
    private final StorageHelper helper;

    ReadOnlySession(StorageHelper helper) {
        super(helper);
        this.helper = helper;
    }

    @Override
    public void reset() {
        release();
    }

    @Override
    public List<JSONObject> getEntries() {
        return helper.loadAll(handle);
    }

    @Override
    public void flush() {
        commit();
    }

    @Override
    public String getString(String key) {
        return helper.readValue(handle, key);
    }

    @Override
    public JSONObject getJson() {
        return helper.loadLatest(handle);
    }

    @Override
    public int size() {
        return count();
    }
}
