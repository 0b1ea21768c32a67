/*
 * Wraps a single-thread executor and remembers its daemon thread, so callers can post work, run
 * work and wait for it, or check that they are on that thread.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's worker thread: tasks run one at a time, in order.
 */
class TaskQueue {
    private static final String LOG_TAG = TaskQueue.class.getSimpleName();

    /**
     * Volatile because the thread factory writes it on one thread and isOnThread reads it from any
     * caller's thread.
     */
    private volatile Thread thread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        thread = new Thread(r, LOG_TAG);
        thread.setDaemon(true);
        return thread;
    });

    void post(Runnable task) {
        executor.execute(task);
    }

    void runAndWait(Runnable task) {
        // Running inline on the queue's own thread avoids waiting on a task queued behind the
        // caller, which would never finish.
        if (isOnThread()) {
            task.run();
            return;
        }
        Future<?> future = executor.submit(task);
        try {
            future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the submitted task is not cancelled and may still run.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // A failure inside the task is logged here, not rethrown.
            Logger.logErrorThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    /** False once the SDK has been disabled. */
    boolean isEnabled() {
        return !executor.isShutdown();
    }

    boolean isOnThread() {
        return Thread.currentThread() == thread;
    }

    void assertOnThread() {
        if (!isOnThread()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }
}
