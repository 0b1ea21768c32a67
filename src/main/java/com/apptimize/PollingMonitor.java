package com.apptimize;

/**
 * The owner of the main-thread watchdog {@link PollingThread}: its log tag, the classes left out of the
 * stacks it logs, and the start and stop of its thread.
 */
class PollingMonitor {
    static final String TAG = PollingMonitor.class.getSimpleName();
    static final ExcludedTypes config = new ExcludedTypes();

    private PollingThread thread;

    void start(int interval) {
        thread = new PollingThread(this, interval, null);
        thread.start();
    }

    /**
     * Calling it again, or before start, does nothing. The reference is cleared so the stopped
     * thread is not kept.
     */
    void stop() {
        if (thread != null) {
            thread.requestStop();
            thread = null;
        }
    }
}
