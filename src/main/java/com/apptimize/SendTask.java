/*
 * Sends stored events to the owner's URL. It reads every entry from a database session, POSTs them
 * as one JSON array with 15-second timeouts, and reports the reply to a ResponseCallback. A failed
 * read or an empty batch calls updateSending(false) without any request. A non-2xx status, an I/O
 * error or a JSON error goes to onFailure, a socket timeout goes to onError, and a 2xx reply with
 * a JSON object body goes to onSuccess.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the stored events and POSTs them as a JSON array; the reply goes to a {@link ResponseCallback}.
 */
class SendTask extends Counter {
    final EventSender owner;
    /**
     * Starts empty and is replaced by the entries read in run.
     */
    List<JSONObject> batch = new ArrayList<JSONObject>();

    SendTask(EventSender owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final ResponseHandler<JSONObject> callback = new ResponseCallback(this);
        try {
            final Session session = owner.store.getDatabase().createStore();
            try {
                batch = session.getEntries();
                // flush is called after the entries are read and before anything is sent.
                session.flush();
            } finally {
                session.reset();
            }
        } catch (RuntimeException e) {
            Logger.logErrorThrowable(EventSender.tag, e.getMessage(), e);
            // Clears the sending state so a later send can start.
            owner.updateSending(false);
            return;
        }
        // With nothing stored, no connection is opened.
        if (batch.isEmpty()) {
            owner.updateSending(false);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) owner.url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The whole batch is written as one UTF-8 JSON array, e.g. two stored objects
                // become a body of the form [{…},{…}].
                out.write(new JSONArray(batch).toString().getBytes("UTF-8"));
            }
            // Integer division keeps only the hundreds digit: 200 and 204 give 2 and go on, while
            // 302 gives 3 and 500 gives 5, and both of those go to onFailure.
            if (connection.getResponseCode() / 100 != 2) {
                callback.onFailure(connection);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                callback.onSuccess(new JSONObject(new String(ArgChecks.readAll(in), "UTF-8")), connection);
            }
        } catch (SocketTimeoutException e) {
            // Only a timeout takes this path; other I/O errors are caught below.
            callback.onError();
        } catch (IOException | JSONException e) {
            Logger.logWarningThrowable(EventSender.tag, e.getMessage(), e);
            // connection is still null here when openConnection itself threw.
            callback.onFailure(connection);
        }
    }
}
