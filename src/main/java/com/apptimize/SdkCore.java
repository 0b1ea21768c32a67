/*
 * Gives the event tracker the SDK context, its worker queue, the in-memory event queue, the
 * database holder and the device id. It stamps outgoing payloads with times and the recorder's
 * attributes, and counts events both stored and still queued.
 */
package com.apptimize;

import android.os.SystemClock;

/**
 * What the event tracker works with: the SDK, its worker, the write queue and the database.
 */
class SdkCore {
    static final String TAG = SdkCore.class.getSimpleName();
    static boolean enabled = true;

    final SdkContext state;
    final TaskQueue dispatcher;
    final EventQueue store;
    final DataStore holder;
    final String deviceId;

    SdkCore(SdkContext state, TaskQueue dispatcher, EventQueue store, DataStore holder, String deviceId) {
        this.state = state;
        this.dispatcher = dispatcher;
        this.store = store;
        this.holder = holder;
        this.deviceId = deviceId;
    }

    void attachContext(PayloadBuilder<?, ?> builder) {
        // Wall-clock time and elapsedRealtime are both stored; elapsedRealtime keeps counting
        // through device sleep and is not changed when the user sets the clock.
        builder.setCreatedTime(System.currentTimeMillis());
        builder.setElapsedTime(SystemClock.elapsedRealtime());
        attachAttributes(builder);
    }

    void attachAttributes(PayloadBuilder<?, ?> builder) {
        // Needs the context's event recorder to be set first; while it is still null this call
        // throws a NullPointerException.
        builder.setAttributes(state.getEventRecorder().getAll());
    }

    int countEvents() {
        final Session session = holder.getDatabase().createStore();
        try {
            // The total is the events already in the database plus those still waiting in the
            // in-memory queue, e.g. 10 stored and 3 queued gives 13.
            return session.size() + store.size();
        } finally {
            // The session is reset in finally, so it is released even when size throws.
            session.reset();
        }
    }
}
