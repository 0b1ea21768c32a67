/*
 * An immutable name and value pair, written to JSON as NAME and VALUE entries.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable's name and the value it resolves to.
 */
class Variant extends Constants {
    private final String name;
    private final Object value;

    Variant(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // With org.json, a null value removes the VALUE key, so it is left out of the output.
        return new JSONObject().put(NAME, name).put(VALUE, value);
    }
}
