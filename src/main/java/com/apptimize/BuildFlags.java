package com.apptimize;

/**
 * Flags fixed when the SDK is built. A release build has them off.
 */
final class BuildFlags {
    /**
     * Mutable statics, not constants; code in the process can change them.
     */
    static boolean icInstrument = false;
    static boolean eventLoggerEnabled = false;

    private BuildFlags() {
    }
}
