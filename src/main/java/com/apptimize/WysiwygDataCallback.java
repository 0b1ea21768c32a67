/*
 * Activity callback that applies the WYSIWYG data captured at construction to each activity it
 * receives, through ActivityTracker.applyVariants on the forwarder's activity tracker.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataCallback extends ActivityCallback {
    final SessionEventForwarder outer;
    final JSONObject wysiwygData;

    WysiwygDataCallback(SessionEventForwarder outer, JSONObject wysiwygData) {
        this.outer = outer;
        this.wysiwygData = wysiwygData;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityTracker.applyVariants(this.outer.activityTracker, activity, this.wysiwygData);
    }
}
