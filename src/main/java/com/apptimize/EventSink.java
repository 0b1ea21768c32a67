package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Receives the events to store and the results of their upload.
 */
interface EventSink {
    /**
     * Ends the sink; isClosed reports whether this has been called.
     */
    void close();

    boolean isClosed();

    void flush();

    void releaseLatch();

    void onTokenChanged(String token);

    void onEvent(PayloadBuilder<?, ?> event, EventPriority priority);

    void onSetUpdated(Set<Long> value);

    void flushNow();

    /**
     * Takes the batch an upload sent together with the connection it went over.
     */
    void onBatchSent(List<JSONObject> batch, HttpURLConnection conn);
}
