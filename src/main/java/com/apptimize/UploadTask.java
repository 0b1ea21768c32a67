/*
 * An ActivityCallback that, when called with an activity, passes its stored event to
 * ActivityTracker.applyConfig along with the forwarder's activity tracker.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class UploadTask extends ActivityCallback {
    final SessionEventForwarder outer;
    final JSONObject event;

    UploadTask(SessionEventForwarder outer, JSONObject event) {
        this.outer = outer;
        this.event = event;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityTracker.applyConfig(this.outer.activityTracker, this.event);
    }
}
