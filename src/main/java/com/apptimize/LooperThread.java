/*
 * A thread that runs an Android message loop and hands its Looper to other threads once the loop
 * is ready.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread {
    private Looper looper;
    private CountDownLatch readyLatch;

    final EventTracker eventTracker;

    LooperThread(final EventTracker eventTracker) {
        readyLatch = new CountDownLatch(1);
        this.eventTracker = eventTracker;
    }

    public Looper getLooper() {
        try {
            // Blocks until run has set the looper, and returns null if it is interrupted while
            // waiting.
            readyLatch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return looper;
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        // The countdown comes after looper is assigned, so a finished wait always sees the looper
        // set.
        readyLatch.countDown();
        Looper.loop();
    }
}
