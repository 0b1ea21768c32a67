package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who this session is: the app key, the install id and the app's user id.
 */
class SessionDetails {
    private final String appKey;
    private final String installId;
    volatile String userId;

    SessionDetails(String appKey, String installId) {
        this.appKey = appKey;
        this.installId = installId;
    }

    JSONObject toJson() throws JSONException {
        // With a null userId, put drops the key, so the JSON has no userId field.
        return new JSONObject().put("appKey", appKey).put("installId", installId).put("userId", userId);
    }
}
