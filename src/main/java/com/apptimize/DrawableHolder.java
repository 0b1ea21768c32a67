package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the editor is told of a drawable.
 */
abstract class DrawableHolder {
    static final String KIND = "kind";

    abstract JSONObject toJson() throws JSONException;
}
