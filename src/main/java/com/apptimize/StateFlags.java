package com.apptimize;

/**
 * An opaque flag the obfuscator left; it stays false.
 */
final class StateFlags {
    /**
     * Starts false and keeps that value until assigned.
     */
    static boolean toggled = false;

    private StateFlags() {
    }
}
