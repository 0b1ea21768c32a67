package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable of a kind the SDK cannot describe.
 */
class UnsupportedDrawableException extends RuntimeException {
    UnsupportedDrawableException(Drawable drawable) {
        // String.valueOf gives "null" for a null drawable instead of throwing.
        super(String.valueOf(drawable));
    }
}
