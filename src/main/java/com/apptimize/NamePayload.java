/*
 * Event payload holding one name from its builder; create() returns a builder set to the
 * TOKEN_CLEAR type.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that carries one name: the token that was replaced.
 */
class NamePayload extends ActionPayload {
    private final String name;

    static NameFilterBuilder<?> create() {
        return new FlagFilterBuilder(PayloadTypes.TOKEN_CLEAR);
    }

    protected NamePayload(NameFilterBuilder<?> builder) {
        super(builder);
        this.name = NameFilterBuilder.nameOf(builder);
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException {
        // A null name is written as JSONObject.NULL, because put with a null value would remove
        // the key instead of writing it.
        object.put("name", name == null ? JSONObject.NULL : name);
    }
}
