package com.apptimize;

/**
 * An opaque counter the obfuscator left; it stays 0.
 */
final class StateCounters {
    /**
     * Starts at 0 and keeps that value until assigned.
     */
    static int counter = 0;

    private StateCounters() {
    }
}
