/*
 * Action payload that takes its id set and its list entries from the builder and adds them to its
 * JSON.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event with a set of ids and their time ranges.
 */
class IdListPayload extends ActionPayload {
    private final Set<Long> ids;
    private final List<ListEntry> entries;

    protected IdListPayload(SetListFilterBuilder<?> builder) {
        super(builder);
        this.ids = SetListFilterBuilder.idsOf(builder);
        this.entries = SetListFilterBuilder.entriesOf(builder);
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException {
        // Null fields are left out rather than written as empty arrays; entries keep their list
        // order, each written through its own toJson.
        if (ids != null) {
            object.put("ids", new JSONArray(ids));
        }
        if (entries != null) {
            JSONArray array = new JSONArray();
            for (ListEntry entry : entries) {
                array.put(entry.toJson());
            }
            object.put("entries", array);
        }
    }
}
