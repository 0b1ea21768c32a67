package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Latch based {@link Task}: counts the latch down when it runs, and on cancel also clears the result.
 */
class SubprocessorLatchCallback extends Task {
    final RequestDispatcher dispatcher;
    final CountDownLatch latch;
    final AtomicBoolean result;

    SubprocessorLatchCallback(RequestDispatcher dispatcher, CountDownLatch latch, AtomicBoolean result) {
        this.dispatcher = dispatcher;
        this.latch = latch;
        this.result = result;
    }

    @Override
    public void run() {
        this.latch.countDown();
    }

    @Override
    public void cancel() {
        this.result.set(false);
        this.latch.countDown();
    }
}
