/*
 * Every lifecycle method of this Dispatcher does nothing. The two log methods only write the event
 * key to the local debug log, and getState always reports idle.
 */
package com.apptimize;

/**
 * The dispatcher before {@link ApptimizeCore#start}: nothing is connected, so nothing is sent.
 */
class DefaultDispatcher implements Dispatcher {
    private static final String LOG_TAG = DefaultDispatcher.class.getSimpleName();

    final ApptimizeCore core;

    DefaultDispatcher(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void start() {
    }

    @Override
    public void onHandlerRegistered() {
    }

    @Override
    public void logEvent(String key, String method, long checksum, Object[] args) {
        Logger.logDebugLocal(LOG_TAG, key);
    }

    @Override
    public void logEventAsync(String key, String method, long checksum, Object[] args) {
        Logger.logDebugLocal(LOG_TAG, key);
    }

    @Override
    public void setListener(DispatcherListener listener) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public int getState() {
        return AppDispatcher.STATE_IDLE;
    }
}
