package com.apptimize;

/**
 * Build-time switches of SDK features.
 */
class FeatureFlags {
    /**
     * Not final, so these are not compile-time constants and can be changed at run time.
     */
    static boolean hooksDisabled = false;
    static boolean dumpHookLogs = false;
    static boolean debugHookEnabled = false;
    static int packageInfoFailureCountdown = 0;
}
