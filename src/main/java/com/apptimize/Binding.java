/*
 * Pairs a rule set with one action, both read from and written to the same JSON object. As a
 * ConditionFilter it is a leaf for visitors. getConditions exposes the rule set's combined list,
 * while getAllConditions and getAnyConditions expose its primary and secondary lists.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change applied when its conditions hold.
 */
class Binding extends ConditionFilter implements ConfigObserver {
    private static final String ACTION = "action";

    private final RuleSet conditions;
    private final PathStep action;

    private Binding(RuleSet conditions, PathStep action) {
        this.conditions = conditions;
        this.action = action;
    }

    static Binding fromJson(JSONObject json, SdkContext state) throws JSONException, ConfigException {
        // The rule set reads from the whole binding object and the action from its "action"
        // member. getJSONObject throws if that member is missing.
        return new Binding(RuleSet.fromJson(json, state), PathStep.fromJson(json.getJSONObject(ACTION)));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The rule set writes its own keys into the same object that "action" is added to,
        // matching how fromJson reads them.
        conditions.toJson(json);
        json.put(ACTION, action.toJson());
        return json;
    }

    @Override
    List<Condition> getConditions() {
        return conditions.getCombined();
    }

    List<Condition> getAllConditions() {
        return conditions.getPrimary();
    }

    List<Condition> getAnyConditions() {
        return conditions.getSecondary();
    }

    PathStep getAction() {
        return action;
    }
}
