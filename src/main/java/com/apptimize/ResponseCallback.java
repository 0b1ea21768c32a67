/*
 * Reports the outcome of a SendTask's HTTP request back to the task's owner. Success hands the
 * parsed JSON, the connection and the task's batch to the owner's handleResponse. Failure, error
 * and abort each log a forced message and call updateSending, with error passing true and the
 * other two false. The log texts come from a static table decoded once at class load.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseCallback implements ResponseHandler<JSONObject> {
    final SendTask outer;

    ResponseCallback(SendTask outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection res) {
        outer.owner.handleResponse
                (result, res, outer.batch);
        Logger.logInfoForced(EventSender.tag, strings[0]);
    }

    @Override
    public void onFailure(HttpURLConnection res) {
        Logger.logWarningForced(EventSender.tag, strings[2]);
        outer.owner.updateSending(false);
    }

    @Override
    public void onError() {
        Logger.logDebugForced(EventSender.tag, strings[3]);
        outer.owner.updateSending(true);
    }

    @Override
    public void onAbort() {
        Logger.logDebugForced(EventSender.tag, strings[1]);
        // On abort the owner's sending flag is set to true before updateSending(false) is called,
        // so that call always runs with the flag already set.
        outer.owner.sending.set(true);
        outer.owner.updateSending(false);
    }

    // Decodes a string stored in XOR-encoded form.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its index modulo 5, so the key pattern
        // repeats every five characters, and interning shares the resulting strings.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 83; break;
                case 1: key = 99; break;
                case 2: key = 7; break;
                case 3: key = 61; break;
                default: key = 1; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = {
            /* 0 */ decode(""),
            /* 1 */ decode(""),
            /* 2 */ decode(""),
            /* 3 */ decode(""),
    };
}
