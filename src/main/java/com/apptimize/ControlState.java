package com.apptimize;

/**
 * Opaque flag left in MethodHooks; stays false.
 */
class ControlState {
    static boolean toggled = false;
}
