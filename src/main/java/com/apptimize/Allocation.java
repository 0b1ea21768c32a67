/*
 * Holds an experiment's variant bucket ranges as an unmodifiable list and converts them to and
 * from a JSON array, with IntRange parsing and writing each range.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bucket ranges an experiment's variants take.
 */
class Allocation {
    private final List<IntRange> ranges;

    private Allocation(List<IntRange> ranges) {
        this.ranges = Collections.unmodifiableList(ranges);
    }

    static Allocation fromJson(JSONArray array) throws JSONException {
        List<IntRange> ranges = new ArrayList<IntRange>();
        // A null array yields an allocation with no ranges rather than an error.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ranges.add(IntRange.fromJSON(array.getJSONArray(i)));
            }
        }
        return new Allocation(ranges);
    }

    JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (IntRange range : ranges) {
            array.put(range.toJSON());
        }
        return array;
    }

    List<IntRange> getRanges() {
        return ranges;
    }
}
