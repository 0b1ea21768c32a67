/*
 * Built through a StringValueBuilder of the TOKEN type; the constructor copies the builder's
 * value, and writeJson emits it under "value".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event that carries one string: the token that later events carry.
 */
class StringPayload extends ActionPayload {
    private final String value;

    static StringValueBuilder<?> create() {
        return new StringFilterBuilder(PayloadTypes.TOKEN);
    }

    protected StringPayload(StringValueBuilder<?> builder) {
        super(builder);
        this.value = StringValueBuilder.valueOf(builder);
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException {
        // A null value is written as JSONObject.NULL, because org.json would otherwise drop the
        // key.
        object.put("value", value == null ? JSONObject.NULL : value);
    }
}
