package com.apptimize;

/**
 * Reports how the reload of an image that another process asked for ended.
 */
class ImageReloadCallback extends Task {
    final ImageLoader loader;

    ImageReloadCallback(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Logger.logDebugLocal(ImageLoader.TAG, "image reloaded");
    }

    /**
     * Cancellation is the failure path. Both outcomes are only logged locally.
     */
    @Override
    public void cancel() {
        Logger.logWarningLocal(ImageLoader.TAG, "image reload failed");
    }
}
