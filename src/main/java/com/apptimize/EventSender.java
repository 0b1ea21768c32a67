package com.apptimize;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Uploads the stored events, one batch at a time, and hands the server's reply to the tracker.
 */
class EventSender {
    static final String tag = EventSender.class.getSimpleName();

    final AtomicBoolean sending = new AtomicBoolean(false);
    final DataStore store;
    private final EventSink tracker;
    private final SdkSettings settings;
    URL url;

    EventSender(DataStore store, EventSink tracker, SdkSettings settings) {
        this.store = store;
        this.tracker = tracker;
        this.settings = settings;
    }

    /** Starts an upload to the server given to setup, unless one is running or there is no server. */
    void refresh() {
        final String server = settings.getServerUrl();
        // compareAndSet lets only one upload run at a time. With no server, sending is left as it
        // was.
        if (server == null || !sending.compareAndSet(false, true)) {
            return;
        }
        try {
            url = new URL(server);
        } catch (MalformedURLException e) {
            Logger.logErrorThrowable(tag, server, e);
            // Cleared on a bad URL so a later refresh can try again.
            sending.set(false);
            return;
        }
        // sending stays true until handleResponse or updateSending clears it.
        ThreadPools.executor.execute(new SendTask(this));
    }

    void handleResponse(JSONObject result, HttpURLConnection connection, List<JSONObject> batch) {
        tracker.onBatchSent(batch, connection);
        // After a reply, sending is cleared without a retry.
        updateSending(false);
    }

    void updateSending(boolean retry) {
        // Cleared before refresh, or refresh's compareAndSet would fail and the retry would never
        // start.
        sending.set(false);
        if (retry) {
            refresh();
        }
    }
}
