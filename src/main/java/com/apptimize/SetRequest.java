/*
 * Fetches one URL with a GET request and 15-second timeouts, reads the body as a JSON array, and
 * collects its elements into a set of strings. The outcome goes to a SetResponseLogger built
 * around this request: onSuccess with the set, onFailure for a non-2xx status or bad data, and
 * onError for a timeout. The connection is always disconnected after the handler has been called.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GETs one URL whose body is a JSON array of strings; a {@link SetResponseLogger} reports the outcome.
 */
class SetRequest implements Runnable {
    final String url;
    final FetchCallback callback;

    SetRequest(String url, FetchCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        ResponseHandler<Set<String>> handler = new SetResponseLogger(this);
        HttpURLConnection connection = null;
        try {
            StorageUtil.tagThreadForStats();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only statuses from 200 to 299 go on; for example 404 / 100 is 4, so that case goes
            // to onFailure.
            if (connection.getResponseCode() / 100 != 2) {
                handler.onFailure(connection);
                return;
            }
            JSONArray array;
            try (InputStream in = connection.getInputStream()) {
                array = new JSONArray(new String(ArgChecks.readAll(in), "UTF-8"));
            }
            // A HashSet drops repeated elements, so ["a","a","b"] gives a set of size 2.
            Set<String> result = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
            handler.onSuccess(result, connection);
        } catch (SocketTimeoutException e) {
            // A connect or read timeout is reported through onError rather than onFailure.
            handler.onError();
        } catch (IOException | JSONException e) {
            // A malformed URL, an I/O error or a body that is not a JSON array all end here;
            // connection is null if opening it failed.
            handler.onFailure(connection);
        } finally {
            // The disconnect comes after the handler calls, so the handler can still read the
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
