/*
 * Records a drawable's class name and intrinsic size as JSON for the editor, and unwraps chains of
 * DrawableWrapper down to the innermost drawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outer drawable of a possibly wrapped drawable: its class and bounds.
 */
class DrawableHelper {
    private final String className;
    private final int width;
    private final int height;

    private DrawableHelper(Drawable drawable) {
        this.className = drawable.getClass().getName();
        // Android reports -1 for a drawable without an intrinsic width or height, and that value
        // is stored as is.
        this.width = drawable.getIntrinsicWidth();
        this.height = drawable.getIntrinsicHeight();
    }

    static DrawableHelper from(Drawable drawable) {
        return new DrawableHelper(drawable);
    }

    static Drawable unwrap(Drawable drawable) {
        // Follows wrappers inward and stops at a wrapper whose inner drawable is null, returning
        // that wrapper itself.
        while (drawable instanceof DrawableWrapper && ((DrawableWrapper) drawable).getDrawable() != null) {
            drawable = ((DrawableWrapper) drawable).getDrawable();
        }
        return drawable;
    }

    JSONObject toJson() throws JSONException {
        // Writes the class name and intrinsic size under fixed keys. A stored -1 is written as -1.
        return new JSONObject().put("class", className).put("intrinsicWidth", width).put("intrinsicHeight", height);
    }
}
