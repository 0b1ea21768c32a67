/*
 * Counter task that, when run, asks the activity tracker to flush.
 */
package com.apptimize;

class FlushPendingTask extends Counter {
    final ActivityTracker tracker;

    FlushPendingTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.flush();
    }
}
