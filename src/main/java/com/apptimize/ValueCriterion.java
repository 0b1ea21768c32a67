/*
 * A Criterion that holds one fixed string, written to JSON as a single VALUE entry.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fixed value hashed into the bucket.
 */
class ValueCriterion extends Criterion {
    private final String value;

    ValueCriterion(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // org.json drops the key when value is null, which leaves an empty object.
        return new JSONObject().put(VALUE, value);
    }
}
