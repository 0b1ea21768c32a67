/*
 * Restores an EventRecorder's attributes from a saved JSON string. The saved object holds one
 * nested object per Namespace, keyed by the namespace's enum name. Each nested object is turned
 * into a map and recorded under its namespace with false as the flag.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores the recorder's attributes from their saved form.
 */
class StartHandler {
    private static final String LOG_TAG = StartHandler.class.getSimpleName();
    final EventRecorder recorder;

    StartHandler(EventRecorder recorder) {
        this.recorder = recorder;
    }

    void load(String saved) {
        // Nothing saved means nothing is restored.
        if (saved == null) {
            return;
        }
        try {
            final JSONObject all = new JSONObject(saved);
            // Namespaces are looked up by enum name, so a saved key that matches no constant is
            // ignored.
            for (Namespace namespace : Namespace.values()) {
                final JSONObject values = all.optJSONObject(namespace.name());
                // optJSONObject gives null when the key is missing or its value is not an object;
                // that namespace is skipped.
                if (values == null) {
                    continue;
                }
                final Map<String, Object> map = new HashMap<String, Object>();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    map.put(key, values.get(key));
                }
                // Each namespace is recorded as soon as it is read, so those handled before a JSON
                // error stay recorded.
                recorder.recordEvent(namespace, false, map);
            }
        } catch (JSONException e) {
            // The whole saved string is logged with the error.
            Logger.logErrorThrowable(LOG_TAG, saved, e);
        }
    }
}
