package com.apptimize;

/**
 * Settings of one SDK instance.
 */
class SdkSettings {
    /**
     * Volatile so a URL set on one thread is seen by readers on others.
     */
    private volatile String serverUrl;

    /** The server for pairing and the editor channel, from the Properties given to setup; null when none. */
    String getServerUrl() {
        return serverUrl;
    }

    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** Writes out changed settings; this instance holds none yet. */
    void sync() {
    }

    /** Whether the SDK keeps user attributes. */
    boolean isActive() {
        return true;
    }
}
