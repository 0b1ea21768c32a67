/*
 * Describes a color drawable as JSON: the wrapper's fields, the kind "color", and the color as an
 * int, e.g. opaque red 0xFFFF0000 written as -65536.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ColorDrawableHolder extends DrawableHolder {
    private final DrawableHelper wrapper;
    private final int color;

    ColorDrawableHolder(DrawableHelper wrapper, int color) {
        this.wrapper = wrapper;
        this.color = color;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return wrapper.toJson().put(KIND, "color").put("color", color);
    }
}
