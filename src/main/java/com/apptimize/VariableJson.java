package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variable as the session reports it: its name and current value.
 */
class VariableJson extends JSONObject {
    VariableJson(EditorSession session, ApptimizeVar variable, String name, Object value) throws JSONException {
        put("name", name);
        // Null goes in as JSON null, so the "value" key is always present.
        put("value", value == null ? JSONObject.NULL : value);
    }
}
