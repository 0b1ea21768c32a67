/*
 * Holds one name/value setting of the config as read from JSON and written back. The name is
 * required, and the value may be any JSON value or absent.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named setting of the config.
 */
class CustomSetting extends RootNode {
    private static final String NAME = "name";
    private static final String VALUE = "value";

    private final String name;
    private final Object value;

    private CustomSetting(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    static CustomSetting fromJson(JSONObject json, SdkContext state) throws JSONException {
        return new CustomSetting(json.getString(NAME), json.opt(VALUE));
    }

    JSONObject toJson() throws JSONException {
        // org.json drops a key whose put value is null, so a setting without a value is written as
        // just its name.
        return new JSONObject().put(NAME, name).put(VALUE, value);
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }
}
