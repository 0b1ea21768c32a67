/*
 * Gives image code read access to the loader's two maps, drawable by URI and URI by drawable, and
 * to its resources; a URI or drawable not in the map gives null.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Serves the drawables ImageLoader holds in memory, and the URIs they came from.
 */
class ImageCallback implements Callback {
    final ImageLoader loader;

    ImageCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        return loader.cachedDrawables.get(uri);
    }

    @Override
    public URI getUri(Drawable drawable) {
        return loader.uriByDrawable.get(drawable);
    }

    /**
     * Removes only the reverse mapping; the drawable stays in the URI-keyed map.
     */
    @Override
    public void releaseDrawable(Drawable drawable) {
        loader.uriByDrawable.remove(drawable);
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }
}
