package com.apptimize;

/**
 * The tracker as a sink of the calls the method hooks capture.
 */
class ListenerHandler implements ListenerSink {
    final ActivityTracker tracker;

    ListenerHandler(ActivityTracker tracker, ActivityMonitorCallback unused) {
        this.tracker = tracker;
    }
}
