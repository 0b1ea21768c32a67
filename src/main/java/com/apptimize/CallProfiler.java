package com.apptimize;

import java.lang.reflect.Method;

/**
 * Times hooked calls when an instance is set; logs each call's duration.
 */
class CallProfiler {
    private static final String LOG_TAG = CallProfiler.class.getSimpleName();
    static CallProfiler instance = null;

    private final ThreadLocal<Method> method = new ThreadLocal<Method>();
    private final ThreadLocal<Long> startNanos = new ThreadLocal<Long>();

    void beginCall(Method m, int argCount) {
        method.set(m);
        startNanos.set(System.nanoTime());
    }

    void endCall() {
        Long start = startNanos.get();
        if (start != null) {
            Logger.logDebugLocal(LOG_TAG, method.get() + " " + (System.nanoTime() - start) / 1000 + " us");
        }
    }
}
