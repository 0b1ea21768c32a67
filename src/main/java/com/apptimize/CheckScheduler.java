package com.apptimize;

/**
 * What ClockTickTask ticks. Nothing in the SDK creates a ClockTickTask; only the member it calls stands here.
 */
interface CheckScheduler {
    /**
     * The single member ClockTickTask calls on each tick.
     */
    void tick();
}
