package com.apptimize;

import org.json.JSONObject;

/**
 * The typeface style of a TextView, one of the styles of {@link EventJson}.
 */
class ExtraTypeSpec implements TypeSpec {
    @Override
    public String getName() {
        return "style";
    }

    /**
     * A new object on each call, so a caller can change it without affecting others.
     */
    @Override
    public JSONObject getOptions() {
        return new EventJson();
    }
}
