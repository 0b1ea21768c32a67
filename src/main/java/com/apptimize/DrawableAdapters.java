/*
 * Wraps an Android drawable in a holder chosen by the concrete class of the drawable found after
 * unwrapping, with a separate empty holder for null input.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

public class DrawableAdapters
{
    public static DrawableHolder wrapDrawable(Drawable drawable)
    {
        // Null gives an empty holder instead of an exception, so callers always get a usable
        // result.
        if (null == drawable)
        {
            return new EmptyDrawableHolder();
        }

        // The helper is built from the drawable as passed, while the type test below uses the
        // unwrapped one, and each holder receives both.
        DrawableHelper wrapper = DrawableHelper.from(drawable);

        final Drawable unwrapped = DrawableHelper.unwrap(drawable);

        // Only bitmap, color and state-list drawables are accepted. A color holder keeps only the
        // current color value, and a state-list holder starts with an empty list. Any other type
        // throws UnsupportedDrawableException.
        if (unwrapped instanceof BitmapDrawable)
        {
            return new BitmapDrawableHolder(wrapper, (BitmapDrawable)unwrapped);
        }
        else if (unwrapped instanceof ColorDrawable)
        {
            return new ColorDrawableHolder(wrapper, ((ColorDrawable)unwrapped).getColor());
        }
        else if (unwrapped instanceof StateListDrawable)
        {
            return new StateListDrawableHolder(wrapper, (StateListDrawable)unwrapped, new ArrayList<>());
        }
        else
        {
            throw new UnsupportedDrawableException(unwrapped);
        }
    }
}
