/*
 * Builds one JSON string from the recorder, with one key per Namespace constant holding that
 * namespace's events as a nested object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the recorder's attributes in their saved form.
 */
class StopHandler {
    final EventRecorder recorder;

    StopHandler(EventRecorder recorder) {
        this.recorder = recorder;
    }

    String save() {
        final JSONObject all = new JSONObject();
        try {
            for (Namespace namespace : Namespace.values()) {
                all.put(namespace.name(), new JSONObject(recorder.getEvents(namespace)));
            }
        } catch (JSONException e) {
            // The JSON failure is rethrown unchecked, so save ends without returning a partial
            // string.
            throw new IllegalStateException(e);
        }
        return all.toString();
    }
}
