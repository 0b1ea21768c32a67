package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupDisplayCallback extends ActivityCallback {
    final ActivityTracker tracker;
    final Popup popup;
    final View root;

    PopupDisplayCallback(ActivityTracker tracker, Popup popup, View root) {
        this.tracker = tracker;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if(this.tracker.isActivityTracked(activity)) {
            this.tracker.eventQueue.enqueue(this.tracker.getElementView(activity, this.popup, this.root).getActions());
            this.tracker.bindElementView(this.tracker.getElementView(activity, this.popup, this.root), this.root);
            if(!ActivityTracker.debugging) {
                return;
            }
        }

        this.tracker.eventQueue.enqueue(this.tracker.getElementActions(activity, this.popup));
        this.tracker.bindElementView(null, this.root);
    }
}
