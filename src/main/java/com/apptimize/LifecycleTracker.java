package com.apptimize;

/**
 * Marks the app's foreground/background tracker.
 */
interface LifecycleTracker {
}
