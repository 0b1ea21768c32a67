package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands the bitmaps ImageCache loads back to the ImageLoader.
 */
class FetchCallbacks {
    final ImageLoader loader;

    FetchCallbacks(ImageLoader loader) {
        this.loader = loader;
    }

    void onImageLoaded(URI uri, Bitmap bitmap) {
        ImageLoader.finishLoad(loader, uri, bitmap);
    }
}
