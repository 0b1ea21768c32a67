package com.apptimize;

/**
 * Opaque flags left by the obfuscator; they stay false/0.
 */
final class RuntimeFlags {
    /**
     * Both start as false and 0 and keep them until assigned.
     */
    static boolean singlePass = false;
    static int iterationCount = 0;

    private RuntimeFlags() {
    }
}
