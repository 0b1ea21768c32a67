/*
 * Exposes a TextView's four compound drawables as a JSON array of drawable descriptions. Setting
 * is refused with UnsupportedOperationException, and getMethod names the four-drawable setter.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The compound drawables of a TextView as a JSON array of four drawable descriptions; only read.
 */
class CompoundValueHandler implements PropertyAccessor<Object, TextView> {
    @Override
    public Class<TextView> getValueClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return TextView.class.getMethod("setCompoundDrawables", Drawable.class, Drawable.class, Drawable.class, Drawable.class);
    }

    @Override
    public void setValue(TextView view, Object value) {
        throw new UnsupportedOperationException("compound drawables are only read");
    }

    @Override
    public Object getValue(TextView view) {
        JSONArray drawables = new JSONArray();
        try {
            // getCompoundDrawables returns left, top, right and bottom, so the array keeps that
            // order. A side with no drawable reaches wrapDrawable as null.
            for (Drawable drawable : view.getCompoundDrawables()) {
                drawables.put(DrawableAdapters.wrapDrawable(drawable).toJson());
            }
        } catch (JSONException e) {
            // A JSON error while describing any drawable becomes an unchecked
            // IllegalStateException, so callers never get a partial array.
            throw new IllegalStateException(e);
        }
        return drawables;
    }
}
