/*
 * Asks the pairing server whether a pairing code has been claimed for an app key. With no server
 * URL it answers false without any network call. Otherwise it sends a GET request with both values
 * URL-encoded as query parameters, and only an HTTP 200 reply counts as claimed.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The server's pairing sessions: tells whether a pairing code was claimed for an app.
 */
class SessionStore {
    private final String serverUrl;

    SessionStore(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    boolean isClaimed(String appKey, String code) throws IOException {
        // Without a server URL, no code is ever reported as claimed.
        if (serverUrl == null) {
            return false;
        }
        // Both values are form-encoded in UTF-8, so characters such as spaces or & in a code
        // cannot break the query string.
        URL url = new URL(serverUrl + "/pairing?app=" + URLEncoder.encode(appKey, "UTF-8")
                + "&code=" + URLEncoder.encode(code, "UTF-8"));
        StorageUtil.tagThreadForStats();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Only 200 counts as claimed; 204 or any redirect gives false. An IOException from the
            // request reaches the caller.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            // The connection is closed whether the status was read or reading it threw.
            connection.disconnect();
        }
    }
}
