/*
 * Event payload holding a key and an optional parameter map, both taken from the builder, and
 * writing them as the key and params fields of its JSON; create() returns a builder set to the
 * EVENT type.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event with a name and its parameters: what the app tracks.
 */
class KeyMapPayload extends ActionPayload {
    private final String key;
    private final Map<String, Object> params;

    static MapFilterBuilderBase<?> create() {
        return new MapFilterBuilder(PayloadTypes.EVENT);
    }

    protected KeyMapPayload(MapFilterBuilderBase<?> builder) {
        super(builder);
        this.key = MapFilterBuilderBase.keyOf(builder);
        this.params = MapFilterBuilderBase.paramsOf(builder);
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException {
        object.put("key", key);
        // When params is null, the params field is left out of the JSON rather than written as
        // null.
        if (params != null) {
            object.put("params", new JSONObject(params));
        }
    }
}
