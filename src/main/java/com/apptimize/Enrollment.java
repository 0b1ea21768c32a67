/*
 * Holds one experiment variant read from JSON and writes it back with the same keys. The variables
 * list is wrapped unmodifiable at construction. The rule set and audience filter are read from,
 * and written to, the same top-level object as the fixed fields. As a FilterNode it yields the
 * combined conditions, the audience conditions as extra conditions, and the variables as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: the variables a user in it gets, under its conditions.
 */
class Enrollment implements FilterNode, Resolvable {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String EXPERIMENT_ID = "experimentId";
    private static final String EXPERIMENT_NAME = "experimentName";
    private static final String VARIABLES = "variables";

    private final long id;
    private final String name;
    private final String experimentId;
    private final String experimentName;
    private final List<Constants> variables;
    private final RuleSet conditions;
    private final AudienceFilter audience;

    private Enrollment(long id, String name, String experimentId, String experimentName, List<Constants> variables,
                       RuleSet conditions, AudienceFilter audience) {
        this.id = id;
        this.name = name;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.variables = Collections.unmodifiableList(variables);
        this.conditions = conditions;
        this.audience = audience;
    }

    /**
     * Only the id is required: getLong throws JSONException when it is missing or not numeric. The
     * other strings fall back to optString's default, and a missing variables array gives an empty
     * list. One failing variable entry aborts the whole parse.
     */
    static Enrollment fromJson(JSONObject json, SdkContext state) throws JSONException, ConfigException {
        List<Constants> variables = new ArrayList<Constants>();
        JSONArray array = json.optJSONArray(VARIABLES);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                variables.add(Constants.fromJson(array.getJSONObject(i), state));
            }
        }
        return new Enrollment(json.getLong(ID), json.optString(NAME), json.optString(EXPERIMENT_ID),
                json.optString(EXPERIMENT_NAME), variables, RuleSet.fromJson(json, state),
                AudienceFilter.fromJson(json, state));
    }

    /**
     * The rule set and audience add their own keys into this same object, which is where fromJson
     * reads them back.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        json.put(NAME, name);
        json.put(EXPERIMENT_ID, experimentId);
        json.put(EXPERIMENT_NAME, experimentName);
        JSONArray array = new JSONArray();
        for (Constants variable : variables) {
            array.put(variable.toJson());
        }
        json.put(VARIABLES, array);
        conditions.toJson(json);
        audience.toJson(json);
        return json;
    }

    /**
     * Boxes the primitive id, so the result is never null.
     */
    Long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /** Variants of one experiment share this key. */
    String getKey() {
        return experimentName;
    }

    String getExperimentId() {
        return experimentId;
    }

    String getExperimentName() {
        return experimentName;
    }

    List<Constants> getVariables() {
        return variables;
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
     * A read-only view over the same variables; the explicit type argument lets the list of
     * Constants be returned as FilterNode children.
     */
    @Override
    public List<FilterNode> getChildren() {
        return Collections.<FilterNode>unmodifiableList(variables);
    }
}
