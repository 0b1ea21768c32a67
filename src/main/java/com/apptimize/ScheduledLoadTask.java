package com.apptimize;

import java.net.URI;

/**
 * Ends an image request to the editor that got no answer in time: the image counts as failed.
 */
class ScheduledLoadTask implements Runnable {
    final ImageLoader loader;
    final URI uri;

    ScheduledLoadTask(ImageLoader loader, URI uri) {
        this.loader = loader;
        this.uri = uri;
    }

    @Override
    public void run() {
        // Null stands for no image; finishLoad gets the URI the request used.
        ImageLoader.finishLoad(loader, uri, null);
    }
}
