package com.apptimize;

/**
 * Notes the visual-change events of the tracked views (actions applied, triggers fired).
 */
class EventLog {
    private static final String LOG_TAG = EventLog.class.getSimpleName();
    private final ActivityTracker tracker;

    EventLog(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Only writes a debug log line; the tracker is not used.
     */
    void record(String event) {
        Logger.logDebug(LOG_TAG, "event " + event);
    }
}
