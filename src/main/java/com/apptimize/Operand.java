package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The left side of a condition: where its value comes from.
 */
abstract class Operand {
    static final String LOG_TAG = Operand.class.getSimpleName();

    /** The key the operand is read from and written under (the blank key of Condition's table). */
    static final String KEY = "";

    final String text;

    Operand(String text) {
        this.text = text;
    }

    abstract Object valueFor(LoadOptions options);

    abstract boolean exists(LoadOptions options);

    /**
     * By default a missing value is only logged at debug level with the operand text. Subclasses
     * may override this.
     */
    void onMissingValue() {
        Logger.logDebug(LOG_TAG, "no value: " + text);
    }

    void writeTo(JSONObject obj) throws JSONException {
        obj.put(KEY, text);
    }
}
