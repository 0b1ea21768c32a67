package com.apptimize;

import org.json.JSONObject;

/**
 * The vertical gravity of a TextView's text, one of the values of {@link DefaultSettingsJson}.
 */
class LayoutTypeSpec implements TypeSpec {
    @Override
    public String getName() {
        return "gravity";
    }

    @Override
    public JSONObject getOptions() {
        // A new options object on each call, so no caller shares another's copy.
        return new DefaultSettingsJson();
    }
}
