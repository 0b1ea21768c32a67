/*
 * A Resolvable store that gives the last sync time and JSON arrays of batched or pending items.
 */
package com.apptimize;

import org.json.JSONArray;

public interface SyncStore extends Resolvable {
    public Long getLastSyncTime();

    public JSONArray getBatch(LoadOptions options);

    public JSONArray getPending(LoadOptions options);
}
