package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One input of an experiment's bucket hash: a fixed value, or the user id.
 */
abstract class Criterion {
    static final String VALUE = "value";

    static Criterion fromJson(JSONObject json) throws JSONException {
        // A present "value" gives a fixed input; without it, the user id is hashed.
        String value = json.optString(VALUE, null);
        return value != null ? new ValueCriterion(value) : new HashCriterion();
    }

    abstract JSONObject toJson() throws JSONException;
}
