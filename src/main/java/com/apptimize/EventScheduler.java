/*
 * Restores and saves keyed strings through registered handlers, on the runtime rather than the
 * caller's thread. start and stop post load and save to the runtime. load hands each start handler
 * the stored string for its key. save replaces each stop handler's key with the string that
 * handler returns, then commits. Runtime failures are logged, not thrown.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the recorder's attribute chain from the database when started, and saves it when stopped.
 */
class EventScheduler {
    private static final String LOG_TAG = EventScheduler.class.getSimpleName();
    static final String DEFAULT_TYPE = "attributes";

    private final EventRecorder recorder;
    private final DataStore store;
    private final SdkContext state;
    /**
     * Both maps keep insertion order, so handlers run in the order they were first added, and
     * adding an existing key replaces its handler in place.
     */
    private final Map<String, StartHandler> startHandlers = new LinkedHashMap<String, StartHandler>();
    private final Map<String, StopHandler> stopHandlers = new LinkedHashMap<String, StopHandler>();

    EventScheduler(EventRecorder recorder, DataStore store, SdkContext state) {
        this.recorder = recorder;
        this.store = store;
        this.state = state;
    }

    void addHandler(String key, StartHandler handler) {
        startHandlers.put(key, handler);
    }

    void addHandler(String key, StopHandler handler) {
        stopHandlers.put(key, handler);
    }

    void start() {
        state.getRuntime().post(this::load);
    }

    void stop() {
        state.getRuntime().post(this::save);
    }

    private void load() {
        try {
            final Session session = store.getDatabase().createStore();
            try {
                for (Map.Entry<String, StartHandler> entry : startHandlers.entrySet()) {
                    // One key at a time; a handler that throws a runtime exception stops the
                    // remaining handlers and skips the flush, but reset still runs.
                    entry.getValue().load(session.getString(entry.getKey()));
                }
                session.flush();
            } finally {
                session.reset();
            }
        } catch (RuntimeException e) {
            Logger.logErrorThrowable(LOG_TAG, "load failed", e);
        }
    }

    private void save() {
        try {
            final EventWriter writer = store.getDatabase().createAdapter();
            try {
                for (Map.Entry<String, StopHandler> entry : stopHandlers.entrySet()) {
                    // The key is deleted before the new value is put, so the stored entry is
                    // replaced rather than added alongside.
                    writer.deleteValue(entry.getKey());
                    writer.putValue(entry.getKey(), entry.getValue().save());
                }
                writer.commit();
            } finally {
                writer.release();
            }
        } catch (RuntimeException e) {
            Logger.logErrorThrowable(LOG_TAG, "save failed", e);
        } finally {
            // The recorder is flushed after every save attempt, including a failed one.
            recorder.flush();
        }
    }
}
