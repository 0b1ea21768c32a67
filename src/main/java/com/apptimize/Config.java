package com.apptimize;

/**
 * Build-time settings of the SDK.
 */
class Config {
    static boolean includeViewDump = false;
    static boolean trackMethods = false;
    /**
     * All settings default to off or UNSET and can be changed at run time.
     */
    static RolloutState override = RolloutState.UNSET;
    static boolean useFilesDir = false;
}
