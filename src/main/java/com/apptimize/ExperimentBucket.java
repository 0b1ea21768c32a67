/*
 * Reads a named flag and its list of variables from JSON and writes it back; as a tree node its
 * children are the variables, so walks over the config reach them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature flag: a name and the variables it sets.
 */
class ExperimentBucket implements FilterNode {
    private static final String NAME = "name";
    private static final String VARIABLES = "variables";

    private final String name;
    private final List<Constants> variants;

    private ExperimentBucket(String name, List<Constants> variants) {
        this.name = name;
        this.variants = Collections.unmodifiableList(variants);
    }

    /**
     * An absent variables array gives an empty list, but a missing name makes getString throw
     * JSONException, after the variables have already been parsed.
     */
    static ExperimentBucket fromJson(JSONObject json, SdkContext state) throws JSONException {
        List<Constants> variants = new ArrayList<Constants>();
        JSONArray array = json.optJSONArray(VARIABLES);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                variants.add(Constants.fromJson(array.getJSONObject(i), state));
            }
        }
        return new ExperimentBucket(json.getString(NAME), variants);
    }

    /**
     * Always writes the variables array, empty when there are none, so the output parses back
     * through fromJson the same way.
     */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Constants variant : variants) {
            array.put(variant.toJson());
        }
        return new JSONObject().put(NAME, name).put(VARIABLES, array);
    }

    String getName() {
        return name;
    }

    List<Constants> getVariants() {
        return variants;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        return Collections.<FilterNode>unmodifiableList(variants);
    }
}
