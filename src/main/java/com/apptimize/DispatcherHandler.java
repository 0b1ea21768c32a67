package com.apptimize;

/**
 * The tracker as the listener of the property registry's hooks on objects that are not views.
 */
class DispatcherHandler {
    final ActivityTracker tracker;

    /**
     * The second argument is not kept.
     */
    DispatcherHandler(ActivityTracker tracker, ActivityMonitorCallback unused) {
        this.tracker = tracker;
    }
}
