/*
 * Image callback that loads nothing: it records each URI passed to getDrawable and answers every
 * request with the same 1x1 ALPHA_8 placeholder drawable. getUris returns a snapshot of the
 * records and clearUris empties them. Reverse lookup and release throw
 * UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class UriCollector implements Callback {
    final ImageLoader imageLoader;

    private List<URI> uris;
    private Bitmap placeholderBitmap;
    private BitmapDrawable placeholderDrawable;

    UriCollector(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        // Copy-on-write, so a snapshot is not disturbed by concurrent adds. Duplicates are kept: a
        // URI requested twice is recorded twice.
        uris = new CopyOnWriteArrayList<URI>();
        placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources delegates to imageLoader, so imageLoader must be assigned before this
        // drawable is built, as it is above.
        placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);
    }

    public void clearUris() {
        uris.clear();
    }

    public List<URI> getUris() {
        // Returns a copy, so callers may change it without affecting the collector.
        return new ArrayList<URI>(uris);
    }

    @Override
    public void releaseDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    // Records the requested URI and hands back a 1x1 placeholder.
    @Override
    public Drawable getDrawable(URI uri) {
        uris.add(uri);
        return placeholderDrawable;
    }

    @Override
    public Resources getResources() {
        return imageLoader.getResources();
    }
}
