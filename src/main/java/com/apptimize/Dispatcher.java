package com.apptimize;

/**
 * Carries the calls logged through {@link ApptimizeCore} to the SDK in the app's other processes.
 */
interface Dispatcher {
    void start();

    void onHandlerRegistered();

    void logEvent(String key, String method, long checksum, Object[] args);

    void logEventAsync(String key, String method, long checksum, Object[] args);

    void setListener(DispatcherListener listener);

    void onResume();

    void onPause();

    void onStop();

    /**
     * Compared against AppDispatcher's STATE_ values; DefaultDispatcher always returns STATE_IDLE.
     */
    int getState();
}
