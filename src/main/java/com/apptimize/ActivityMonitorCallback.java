package com.apptimize;

/**
 * Marks the constructors of ActivityTracker's helpers that only the tracker calls; always passed as null.
 */
final class ActivityMonitorCallback {
    /**
     * Private and never called, so null is the only value this type has.
     */
    private ActivityMonitorCallback() {
    }
}
