package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Index of the images that ImageCache has on disk.
 */
class DiskCache {
    private final ImageLoader loader;
    /**
     * A concurrent set, so clear can iterate while loads add or remove entries.
     */
    private final Set<URI> stored = ConcurrentHashMap.newKeySet();

    DiskCache(ImageLoader loader) {
        this.loader = loader;
    }

    boolean contains(URI uri) {
        return stored.contains(uri);
    }

    void touch(URI uri) {
        stored.add(uri);
    }

    // A load of the uri ended: index its file if one was written.
    void markUsed(URI uri) {
        ImageCache cache = loader.bitmapFetcher;
        // The index follows the disk: the uri is kept only while its file exists.
        if (new File(ImageCache.getCacheDir(cache.context), cache.toFileName(uri)).exists()) {
            stored.add(uri);
        } else {
            stored.remove(uri);
        }
    }

    void put(URI uri, byte[] data) {
        loader.bitmapFetcher.writeToDisk(uri, data);
        stored.add(uri);
    }

    void release(URI uri) {
        markUsed(uri);
    }

    void clear() {
        // Does not empty the index; each entry is kept or dropped by whether its file still
        // exists.
        for (URI uri : stored) {
            markUsed(uri);
        }
    }
}
