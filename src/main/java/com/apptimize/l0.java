package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variable as the session reports it: its name and current value.
 */
class l0 extends JSONObject {
    l0(wo session, ApptimizeVar variable, String name, Object value) throws JSONException {
        put("name", name);
        put("value", value == null ? JSONObject.NULL : value);
    }
}
