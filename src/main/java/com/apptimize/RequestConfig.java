package com.apptimize;

/**
 * Tells ImageCache whether it may download: not while the SDK is disabled.
 */
class RequestConfig {
    private final ApptimizeCore core;

    RequestConfig(ApptimizeCore core) {
        this.core = core;
    }

    /**
     * Read on every call, so disabling the SDK blocks later downloads at once.
     */
    boolean isDownloadBlocked() {
        return core.isDisabled();
    }
}
