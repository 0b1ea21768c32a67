package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment as the session reports it: its variant's id, name and experiment.
 */
class ExperimentJson extends JSONObject {
    ExperimentJson(EditorSession session, Long id, Enrollment variant, LoadOptions options) throws JSONException {
        // JSONObject.put with a null value removes the key, so a null id leaves "id" out.
        put("id", id);
        put("name", variant.getName());
        put("experiment", variant.getKey());
    }
}
