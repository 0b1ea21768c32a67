/*
 * Parses one allocation from JSON into a range allocation, two enrollment lists, a rule set and an
 * audience filter, and writes it back in the same shape. As a tree node it gives the matched
 * enrollments, then the unconditional ones, as children, and offers its rule conditions and
 * audience conditions separately to visitors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One allocation of an experiment: the variants that users whose bucket falls in its ranges get,
 * and the ones everybody in the experiment gets.
 */
class Experiment2 implements FilterNode, Resolvable {
    private static final String RANGES = "ranges";
    private static final String VARIANTS = "variants";
    private static final String UNCONDITIONAL = "unconditional";

    private final Allocation allocation;
    private final List<Enrollment> matched;
    private final List<Enrollment> unconditional;
    private final RuleSet conditions;
    private final AudienceFilter audience;

    /**
     * The lists are wrapped, not copied, so the caller must not change them afterwards.
     */
    private Experiment2(Allocation allocation, List<Enrollment> matched, List<Enrollment> unconditional,
                        RuleSet conditions, AudienceFilter audience) {
        this.allocation = allocation;
        this.matched = Collections.unmodifiableList(matched);
        this.unconditional = Collections.unmodifiableList(unconditional);
        this.conditions = conditions;
        this.audience = audience;
    }

    /**
     * Missing variants or unconditional arrays give empty lists, and Allocation.fromJson receives
     * null when ranges is absent. The rule set and audience read their keys from this same
     * top-level object, not from a nested one.
     */
    static Experiment2 fromJson(JSONObject json, SdkContext state) throws JSONException, ConfigException {
        return new Experiment2(Allocation.fromJson(json.optJSONArray(RANGES)),
                readEnrollments(json.optJSONArray(VARIANTS), state),
                readEnrollments(json.optJSONArray(UNCONDITIONAL), state),
                RuleSet.fromJson(json, state), AudienceFilter.fromJson(json, state));
    }

    private static List<Enrollment> readEnrollments(JSONArray array, SdkContext state)
            throws JSONException, ConfigException {
        List<Enrollment> list = new ArrayList<Enrollment>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(Enrollment.fromJson(array.getJSONObject(i), state));
            }
        }
        return list;
    }

    private static JSONArray writeEnrollments(List<Enrollment> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Enrollment enrollment : list) {
            array.put(enrollment.toJson());
        }
        return array;
    }

    /**
     * The rule set and audience add their own keys to this object, matching fromJson reading them
     * from the top level.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(RANGES, allocation.toJson());
        json.put(VARIANTS, writeEnrollments(matched));
        json.put(UNCONDITIONAL, writeEnrollments(unconditional));
        conditions.toJson(json);
        audience.toJson(json);
        return json;
    }

    Allocation getAllocation() {
        return allocation;
    }

    List<FilterNode> getMatchedChildren() {
        return Collections.<FilterNode>unmodifiableList(matched);
    }

    List<FilterNode> getUnconditionalChildren() {
        return Collections.<FilterNode>unmodifiableList(unconditional);
    }

    @Override
    public List<Condition> getConditions() {
        return conditions.getCombined();
    }

    @Override
    public List<Condition> getExtraConditions() {
        return audience.getConditions();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * A new list on each call, matched enrollments first and then unconditional ones, so a walk
     * visits them in that order.
     */
    @Override
    public List<FilterNode> getChildren() {
        List<FilterNode> children = new ArrayList<FilterNode>(matched);
        children.addAll(unconditional);
        return Collections.unmodifiableList(children);
    }
}
