package com.apptimize;

/**
 * The lock and last monotonic time that ClockedRunnable stamps. Nothing in the SDK creates one; only the member
 * it uses stands here.
 */
class ClockGuard {
    /**
     * Stays 0 until ClockedRunnable stamps it.
     */
    long lastMonotonic;
}
