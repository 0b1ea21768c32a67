/*
 * Parses a node's "audience" array into an unmodifiable list of conditions and writes it back
 * under the same key. A missing array gives an empty list, and an empty list writes no key, so a
 * node without an audience round-trips unchanged.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audience conditions of a node, read from and written to the node's JSON.
 */
class AudienceFilter {
    private static final String KEY = "audience";

    private final List<Condition> conditions;

    private AudienceFilter(List<Condition> conditions) {
        this.conditions = Collections.unmodifiableList(conditions);
    }

    static AudienceFilter fromJson(JSONObject json, SdkContext state) throws JSONException, ConfigException {
        List<Condition> conditions = new ArrayList<Condition>();
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws if an entry is not an object, and a failing Condition.parse
                // throws too. Either way, one bad entry rejects the whole filter.
                conditions.add(Condition.parse(array.getJSONObject(i), state));
            }
        }
        return new AudienceFilter(conditions);
    }

    void toJson(JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(KEY, Condition.toJsonArray(conditions));
        }
    }

    List<Condition> getConditions() {
        return conditions;
    }
}
