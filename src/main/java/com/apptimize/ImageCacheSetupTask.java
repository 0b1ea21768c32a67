/*
 * Runnable that has the image cache ensure its directory when run.
 */
package com.apptimize;

class ImageCacheSetupTask implements Runnable {
    final ImageCache cache;

    ImageCacheSetupTask(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        cache.ensureCacheDir();
    }
}
