/*
 * Sends the SDK's diagnostic events to registered sinks. All three report methods end in dispatch:
 * report also logs the type name as a warning, and reportError logs message plus detail and sends
 * an ERROR payload.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the diagnostic events the SDK reports about itself and hands them to its sinks.
 */
class EventDispatcher {
    private static final String LOG_TAG = EventDispatcher.class.getSimpleName();

    interface Sink {
        void onEvent(EventType type, Object data);
    }

    private final List<Sink> sinks = new ArrayList<Sink>();

    synchronized void addSink(Sink sink) {
        sinks.add(sink);
    }

    void dispatch(EventType type, Object data) {
        List<Sink> current;
        // Copies the list under the lock and calls the sinks outside it, so a sink may add sinks
        // or dispatch again without blocking; a sink added during a dispatch waits for the next
        // one.
        synchronized (this) {
            current = new ArrayList<Sink>(sinks);
        }
        for (Sink sink : current) {
            sink.onEvent(type, data);
        }
    }

    void report(EventType type, Exception e) {
        Logger.logWarning(LOG_TAG, type.name());
        dispatch(type, e);
    }

    void reportEvent(EventType type, Object data) {
        dispatch(type, data);
    }

    void reportError(String tag, String message, String detail) {
        Logger.logError(tag, message + detail);
        dispatch(EventType.ERROR, new ErrorPayload(this, message, detail));
    }
}
