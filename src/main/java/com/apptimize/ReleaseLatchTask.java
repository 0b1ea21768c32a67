/*
 * Runs the tracker's ensure handler, clears the pending latch only if it is still this one, then
 * counts this latch down to release its waiters.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ReleaseLatchTask extends Counter {
    final EventTracker tracker;
    final CountDownLatch latch;

    ReleaseLatchTask(EventTracker tracker, CountDownLatch latch) {
        this.tracker = tracker;
        this.latch = latch;
    }

    @Override
    public void run() {
        EventTracker.runEnsureHandler(tracker);
        EventTracker.getPendingLatch(tracker).compareAndSet(latch, null);
        latch.countDown();
    }
}
