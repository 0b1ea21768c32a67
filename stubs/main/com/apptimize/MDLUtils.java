package com.apptimize;

/**
 * Stand-in for the native hook library's loader preparation (outside code that can't be had); does nothing.
 */
class MDLUtils {
    static void prepare(SdkContext sdkContext) {
    }
}
