/*
 * Wraps one cache.loadImage call for one URI in a Runnable so it can be scheduled elsewhere.
 */
package com.apptimize;

import java.net.URI;

class ImageLoadTask implements Runnable {
    final ImageCache cache;
    final URI uri;

    ImageLoadTask(ImageCache cache, URI uri) {
        this.cache = cache;
        this.uri = uri;
    }

    @Override
    public void run() {
        cache.loadImage(uri);
    }
}
