/*
 * Describes the ellipsize property type by its name and an options object that maps each
 * TruncateAt constant name to its ordinal.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a TextView ellipsizes: the names of {@link TextUtils.TruncateAt}.
 */
class TruncateAtTypeSpec implements TypeSpec {
    private static final String LOG_TAG = TruncateAtTypeSpec.class.getSimpleName();

    @Override
    public String getName() {
        return "ellipsize";
    }

    @Override
    public JSONObject getOptions() {
        JSONObject options = new JSONObject();
        try {
            for (TextUtils.TruncateAt value : TextUtils.TruncateAt.values()) {
                // The values are ordinals, so they follow the enum's declaration order on the
                // running platform.
                options.put(value.name(), value.ordinal());
            }
        } catch (JSONException e) {
            // A failed put is logged, and the options built so far are still returned.
            Logger.logWarning(LOG_TAG, "options: " + e);
        }
        return options;
    }
}
