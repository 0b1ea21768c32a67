package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataCallback extends ActivityCallback {
    final TrackerCommandHandler outer;
    final JSONObject wysiwygData;

    WysiwygDataCallback(TrackerCommandHandler outer, JSONObject wysiwygData) {
        this.outer = outer;
        this.wysiwygData = wysiwygData;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityTracker.access$3700(this.outer.tracker, activity, this.wysiwygData);
    }
}
