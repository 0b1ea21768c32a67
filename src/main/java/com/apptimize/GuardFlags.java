package com.apptimize;

/**
 * An opaque flag left by the obfuscator; it stays false.
 */
final class GuardFlags {
    static boolean active = false;

    private GuardFlags() {
    }
}
