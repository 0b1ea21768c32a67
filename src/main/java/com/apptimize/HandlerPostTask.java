/*
 * Counter task whose run counts the latch down once, letting a thread awaiting that latch go on
 * after this task has run.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class HandlerPostTask extends Counter {
    final EventTracker tracker;
    final CountDownLatch latch;

    HandlerPostTask(EventTracker tracker, CountDownLatch latch) {
        this.tracker = tracker;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
