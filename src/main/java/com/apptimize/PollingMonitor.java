package com.apptimize;

/**
 * Watches the main thread while the SDK waits on it: if it does not answer within the interval, its stack
 * is logged (up to three times).
 */
class PollingMonitor {
    static final String TAG = PollingMonitor.class.getSimpleName();
    static final ExcludedTypes config = new ExcludedTypes();

    private PollingThread thread;

    synchronized void start(int interval) {
        stop();
        thread = new PollingThread(this, interval, null);
        thread.start();
    }

    synchronized void stop() {
        if (thread != null) {
            thread.requestStop();
            thread.interrupt();
            thread = null;
        }
    }
}
