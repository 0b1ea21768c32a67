/*
 * Describes a BitmapDrawable as JSON: the wrapper's fields, the kind "bitmap", and the bitmap's
 * pixel size when it has one.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class BitmapDrawableHolder extends DrawableHolder {
    private final DrawableHelper wrapper;
    private final BitmapDrawable drawable;

    BitmapDrawableHolder(DrawableHelper wrapper, BitmapDrawable drawable) {
        this.wrapper = wrapper;
        this.drawable = drawable;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = wrapper.toJson().put(KIND, "bitmap");
        Bitmap bitmap = drawable.getBitmap();
        // A drawable with no bitmap gives JSON without width and height rather than failing.
        if (bitmap != null) {
            json.put("width", bitmap.getWidth()).put("height", bitmap.getHeight());
        }
        return json;
    }
}
