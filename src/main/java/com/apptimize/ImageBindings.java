package com.apptimize;

import android.content.res.Resources;

/**
 * Registers the image view properties; the code names none of them, so none are registered.
 */
class ImageBindings {
    static void register(PropertyReader reader, Resources resources, ImageLoader imageLoader) {
    }
}
