package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * A source of image drawables by URI.
 */
interface Callback {
    Drawable getDrawable(URI uri);

    /**
     * getUri and getDrawable map between drawables and URIs in opposite directions.
     */
    URI getUri(Drawable drawable);

    void releaseDrawable(Drawable drawable);

    Resources getResources();
}
