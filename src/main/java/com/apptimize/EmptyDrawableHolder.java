/*
 * Serializes a holder with no drawable as a JSON object whose kind is none.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EmptyDrawableHolder extends DrawableHolder {
    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(KIND, "none");
    }
}
