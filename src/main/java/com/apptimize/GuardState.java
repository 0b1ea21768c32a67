package com.apptimize;

/**
 * An opaque flag left by the obfuscator; it stays 0.
 */
final class GuardState {
    static int level = 0;

    private GuardState() {
    }
}
