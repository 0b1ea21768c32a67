package com.apptimize;

import java.lang.reflect.Method;

/**
 * Notes the app's own calls to the setters of bound properties.
 */
final class MethodTracker {
    private static final String LOG_TAG = MethodTracker.class.getSimpleName();

    private MethodTracker() {
    }

    static void track(PropertyKey<?, ?, ?> key, Method method) {
        // Only logs at debug level. Nothing is recorded or changed.
        Logger.logDebug(LOG_TAG, key.describe() + " set by " + method);
    }
}
