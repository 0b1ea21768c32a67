package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The style of a view as the editor shows it.
 */
class ViewDetails extends JSONObject {
    ViewDetails(ViewBinding binding, View view) throws JSONException {
        put("alpha", view.getAlpha());
        put("visibility", view.getVisibility());
        // True as soon as the SDK holds any override for this view.
        put("bound", !binding.overrides.isEmpty());
    }
}
