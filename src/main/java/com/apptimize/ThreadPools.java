/*
 * Two static executors for background work: a cached pool that adds threads as needed and a
 * single-thread scheduler for timed work, with every thread made a daemon.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's shared background threads.
 */
final class ThreadPools {
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, ThreadPools.class.getSimpleName());
        // Daemon threads do not keep the process's JVM alive on their own.
        thread.setDaemon(true);
        return thread;
    });
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, ThreadPools.class.getSimpleName());
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPools() {
    }
}
