package com.apptimize;

/**
 * The owner of the main-thread watchdog {@link PollingThread}: its log tag and the classes left out of the
 * stacks it logs. Nothing in the code starts a watchdog.
 */
class PollingMonitor {
    static final String TAG = PollingMonitor.class.getSimpleName();
    static final ExcludedTypes config = new ExcludedTypes();
}
