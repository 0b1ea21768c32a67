package com.apptimize;

import java.net.URI;
import java.util.Set;

/**
 * Downloads to disk each of the images that is not there yet.
 */
class ImagePrefetchTask implements Runnable {
    final ImageCache cache;
    final Set<URI> uris;

    ImagePrefetchTask(ImageCache cache, Set<URI> uris) {
        this.cache = cache;
        this.uris = uris;
    }

    @Override
    public void run() {
        for (URI uri : uris) {
            // Only images absent from disk are downloaded, so a repeated run skips those already
            // fetched.
            if (cache.readFromDisk(uri) == null) {
                cache.downloadBitmap(uri);
            }
        }
    }
}
