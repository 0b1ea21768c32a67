/*
 * Activity callback that enqueues actions for a popup element into the tracker's ConfigStore and
 * attaches layout listeners. For a tracked activity, it enqueues the element view's ancestry and
 * attaches listeners to that view. For an untracked activity, or additionally when
 * ActivityTracker.debugging is set, it enqueues getElementActions and attaches listeners with a
 * null view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupDisplayCallback extends ActivityCallback {
    final ActivityTracker tracker;
    final ElementRef popup;
    final View root;

    PopupDisplayCallback(ActivityTracker tracker, ElementRef popup, View root) {
        this.tracker = tracker;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if(this.tracker.isActivityTracked(activity)) {
            // getElementView is called twice: once here for the ancestry and once on the next line
            // for the listeners.
            this.tracker.configStore.enqueue(ActivityTracker.getElementView(this.tracker, activity, this.popup, this.root).getAncestry());
            ActivityTracker.attachLayoutListeners(this.tracker, ActivityTracker.getElementView(this.tracker, activity, this.popup, this.root), this.root);
            if(!ActivityTracker.debugging) {
                return;
            }
        }

        this.tracker.configStore.enqueue(ActivityTracker.getElementActions(this.tracker, activity, this.popup));
        ActivityTracker.attachLayoutListeners(this.tracker, null, this.root);
    }
}
