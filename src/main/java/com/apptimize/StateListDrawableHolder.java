/*
 * Describes a StateListDrawable as JSON. It starts from the helper's JSON, sets the kind to
 * "states", adds the drawable shown now, and adds the JSON of each state holder in list order.
 */
package com.apptimize;

import android.graphics.drawable.StateListDrawable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A state list, described by the drawable it shows now and the holders of its other states.
 */
class StateListDrawableHolder extends DrawableHolder {
    private final DrawableHelper wrapper;
    private final StateListDrawable drawable;
    private final List<DrawableHolder> states;

    StateListDrawableHolder(DrawableHelper wrapper, StateListDrawable drawable, List<DrawableHolder> states) {
        this.wrapper = wrapper;
        this.drawable = drawable;
        this.states = states;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONArray stateJson = new JSONArray();
        for (DrawableHolder state : states) {
            stateJson.put(state.toJson());
        }
        // When getCurrent returns the state list itself, null is passed to wrapDrawable instead,
        // so the list is not wrapped inside its own description.
        return wrapper.toJson().put(KIND, "states")
                .put("current", DrawableAdapters.wrapDrawable(drawable.getCurrent() == drawable ? null : drawable.getCurrent()).toJson())
                .put("states", stateJson);
    }
}
