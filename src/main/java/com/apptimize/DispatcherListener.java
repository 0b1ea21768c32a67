package com.apptimize;

/**
 * Told when this process becomes, or stops being, the active one.
 */
interface DispatcherListener {
    void start();

    void stop();
}
