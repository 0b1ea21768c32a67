package com.apptimize;

/**
 * Scheduled: has the SDK worker write the queued events to the database.
 */
class FlushTask extends Counter {
    final SdkContext state;
    final EventQueue queue;

    FlushTask(SdkContext state, EventQueue queue) {
        this.state = state;
        this.queue = queue;
    }

    @Override
    public void run() {
        // Posts instead of flushing here, so the flush runs on the runtime's thread rather than on
        // the scheduler's.
        state.getRuntime().post(queue::flush);
    }
}
