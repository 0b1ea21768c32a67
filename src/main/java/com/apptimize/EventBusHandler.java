package com.apptimize;

/**
 * The tracker's handler of the SDK's events: logs the ones it is given.
 */
class EventBusHandler implements EventBus.Handler {
    private static final String LOG_TAG = EventBusHandler.class.getSimpleName();
    final ActivityTracker tracker;

    /**
     * The second argument is not used. onEvent only logs, whatever the tracker is.
     */
    EventBusHandler(ActivityTracker tracker, ActivityMonitorCallback unused) {
        this.tracker = tracker;
    }

    @Override
    public void onEvent(Object event) {
        Logger.logDebug(LOG_TAG, "event " + event);
    }
}
