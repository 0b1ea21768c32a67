/*
 * Base of stored events: the builder supplies type, sequence, timestamp, token, attributes and an
 * optional device id. toJson writes these under short keys and then lets the subclass add its own
 * fields through writeJson. The static read helpers take the same fields back from a stored
 * object, so both sides must keep the same keys.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored event: the common fields, and the subclass's own in {@link #writeJson}.
 */
abstract class ActionPayload {
    static boolean flag = false;

    private static final String TYPE = "type";
    private static final String SEQUENCE = "seq";
    private static final String TIMESTAMP = "ts";
    private static final String TOKEN = "token";
    private static final String ATTRIBUTES = "attrs";
    private static final String DEVICE = "device";

    final long timestamp;
    private final PayloadTypes type;
    private final long sequence;
    private final String token;
    private final Map<String, Object> attributes;
    private final String deviceId;

    protected ActionPayload(PayloadBuilder<?, ?> builder) {
        this.type = builder.type;
        this.timestamp = builder.timestamp;
        this.sequence = builder.sequence;
        this.token = builder.token;
        this.attributes = builder.attributes;
        this.deviceId = builder.deviceId;
    }

    protected abstract void writeJson(JSONObject object) throws JSONException;

    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(TYPE, type.name());
        object.put(SEQUENCE, sequence);
        object.put(TIMESTAMP, timestamp);
        // A null token is written as JSONObject.NULL so the key stays present; readToken maps it
        // back to null.
        object.put(TOKEN, token == null ? JSONObject.NULL : token);
        // Null attributes become an empty object, so readAttributes can call getJSONObject on any
        // object written here.
        object.put(ATTRIBUTES, new JSONObject(attributes == null ? new HashMap<String, Object>() : attributes));
        // The device key is left out entirely when there is no id.
        if (deviceId != null) {
            object.put(DEVICE, deviceId);
        }
        // The subclass writes last, so a put under a common key would replace the value written
        // above.
        writeJson(object);
        return object;
    }

    static long timestampOf(JSONObject object) throws JSONException {
        return object.getLong(TIMESTAMP);
    }

    static long readSequence(JSONObject object) throws JSONException {
        return object.getLong(SEQUENCE);
    }

    static String readToken(JSONObject object) throws JSONException {
        return object.isNull(TOKEN) ? null : object.getString(TOKEN);
    }

    static Map<String, Object> readAttributes(JSONObject object) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        JSONObject attrs = object.getJSONObject(ATTRIBUTES);
        for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, attrs.get(key));
        }
        return result;
    }
}
