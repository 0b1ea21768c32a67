/*
 * Base for variables that a variant or feature flag sets. fromJson always builds a Variant. A
 * missing name makes getString throw JSONException, while a missing value gives null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable that a variant or feature flag sets.
 */
abstract class Constants extends FilterValue {
    static int loopMode = 0;

    static final String NAME = "name";
    static final String VALUE = "value";

    static Constants fromJson(JSONObject json, SdkContext state) throws JSONException {
        return new Variant(json.getString(NAME), json.opt(VALUE));
    }

    abstract JSONObject toJson() throws JSONException;
}
