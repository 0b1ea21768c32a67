package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock used before the SDK knows its context: it guards this process only.
 */
class DefaultStoreLock extends StoreLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    void lock() {
        lock.lock();
    }

    @Override
    void unlock() {
        // ReentrantLock throws IllegalMonitorStateException if the calling thread does not hold
        // it.
        lock.unlock();
    }
}
