/*
 * Keeps an applied config with its device id, user id and attributes, app version name and code,
 * two id sets, a time and an immutable flag, and converts all of it to and from one JSON object,
 * the form ExperimentCache stores.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config together with what it was applied for: device, user, app version, forced ids and time.
 */
class ExperimentRoot {
    private final String deviceId;
    private final String userId;
    private final String userAttributes;
    private final String versionName;
    private final int versionCode;
    private final JsonAction config;
    private final Set<Long> tags;
    private final Set<Long> filter;
    private final long time;
    private final boolean immutable;

    ExperimentRoot(String deviceId, String userId, String userAttributes, String versionName, int versionCode,
                   JsonAction config, Set<Long> tags, Set<Long> filter, long time, boolean immutable) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.userAttributes = userAttributes;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.config = config;
        // Both sets are copied into unmodifiable sets, so later changes to the caller's sets don't
        // show here; null becomes an empty set.
        this.tags = tags != null ? Collections.unmodifiableSet(new HashSet<Long>(tags)) : Collections.<Long>emptySet();
        this.filter = filter != null ? Collections.unmodifiableSet(new HashSet<Long>(filter)) : Collections.<Long>emptySet();
        this.time = time;
        this.immutable = immutable;
    }

    JsonAction getConfig() {
        return config;
    }

    String getUserId() {
        return userId;
    }

    String getUserAttributes() {
        return userAttributes;
    }

    Set<Long> getTags() {
        return tags;
    }

    Set<Long> getFilter() {
        return filter;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    Boolean getImmutable() {
        return immutable;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("deviceId", deviceId);
        o.put("userId", userId);
        o.put("userAttributes", userAttributes);
        o.put("versionName", versionName);
        o.put("versionCode", versionCode);
        // In org.json, put with a null value removes the key, so a null config, or any null string
        // above, is left out of the output and reads back as null.
        o.put("config", config != null ? config.toJson() : null);
        o.put("tags", new JSONArray(tags));
        o.put("filter", new JSONArray(filter));
        o.put("time", time);
        o.put("immutable", immutable);
        return o;
    }

    /**
     * Absent keys fall back: strings to null, versionCode and time to 0, immutable to false,
     * config to null, and tags or filter to empty sets.
     */
    static ExperimentRoot fromJson(JSONObject o, SdkContext state) throws JSONException, ConfigException {
        if (o == null) {
            return null;
        }
        JSONObject config = o.optJSONObject("config");
        return new ExperimentRoot(o.optString("deviceId", null), o.optString("userId", null),
                o.optString("userAttributes", null), o.optString("versionName", null), o.optInt("versionCode"),
                config != null ? JsonAction.fromJson(config, state) : null, readIds(o.optJSONArray("tags")),
                readIds(o.optJSONArray("filter")), o.optLong("time"), o.optBoolean("immutable"));
    }

    private static Set<Long> readIds(JSONArray a) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        // A non-numeric element makes getLong throw JSONException, which fails the whole parse.
        for (int i = 0; a != null && i < a.length(); i++) {
            ids.add(a.getLong(i));
        }
        return ids;
    }
}
