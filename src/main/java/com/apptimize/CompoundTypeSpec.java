package com.apptimize;

import org.json.JSONObject;

/**
 * The compound drawables of a TextView: four drawables, left, top, right and bottom.
 */
class CompoundTypeSpec implements TypeSpec {
    @Override
    public String getName() {
        return "compound";
    }

    @Override
    public JSONObject getOptions() {
        // No options, so callers must accept null here.
        return null;
    }
}
