/*
 * Parses and writes one visual change as a JSON object with a "path" array of ActionList segments
 * and an "actions" array of Action entries. parse turns an array of such objects into PathSteps in
 * array order. toActions flattens the actions of many steps into one list. toJson writes a step
 * back in the same shape.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change: the view path it applies to and the actions it makes there.
 */
class PathStep {
    private static final String PATH = "path";
    private static final String ACTIONS = "actions";

    final List<ActionList> segments;
    final List<Action> actions;

    private PathStep(List<ActionList> segments, List<Action> actions) {
        // These are read-only views over the lists fromJson builds, so code reading these package
        // fields cannot add or remove entries.
        this.segments = Collections.unmodifiableList(segments);
        this.actions = Collections.unmodifiableList(actions);
    }

    /**
     * A missing or non-array "path" or "actions" gives an empty list rather than an error. An
     * element that is not a JSON object makes getJSONObject throw JSONException, which ends the
     * whole parse.
     */
    static PathStep fromJson(JSONObject json) throws JSONException {
        List<ActionList> segments = new ArrayList<ActionList>();
        JSONArray path = json.optJSONArray(PATH);
        if (path != null) {
            for (int i = 0; i < path.length(); i++) {
                segments.add(ActionList.fromJson(path.getJSONObject(i)));
            }
        }
        List<Action> actions = new ArrayList<Action>();
        JSONArray actionsJson = json.optJSONArray(ACTIONS);
        if (actionsJson != null) {
            for (int i = 0; i < actionsJson.length(); i++) {
                actions.add(Action.fromJson(actionsJson.getJSONObject(i)));
            }
        }
        return new PathStep(segments, actions);
    }

    static List<PathStep> parse(JSONArray array) throws JSONException {
        List<PathStep> steps = new ArrayList<PathStep>();
        for (int i = 0; i < array.length(); i++) {
            steps.add(fromJson(array.getJSONObject(i)));
        }
        return steps;
    }

    /**
     * Actions are concatenated in step order, then in each step's own order. For steps holding 2
     * and 3 actions, the result holds 5.
     */
    static List<Action> toActions(List<PathStep> steps) {
        List<Action> actions = new ArrayList<Action>();
        for (PathStep step : steps) {
            actions.addAll(step.actions);
        }
        return actions;
    }

    /**
     * Both keys are always written, even as empty arrays, so a step parsed from JSON that lacked
     * them comes back with them present.
     */
    JSONObject toJson() throws JSONException {
        JSONArray path = new JSONArray();
        for (ActionList segment : segments) {
            path.put(segment.toJson());
        }
        JSONArray actions = new JSONArray();
        for (Action action : this.actions) {
            actions.put(action.toJson());
        }
        return new JSONObject().put(PATH, path).put(ACTIONS, actions);
    }
}
