/*
 * Runs the tracker's scanner again on every scroll change in the view tree it is registered on.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityTracker tracker;

    ScrollListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        // scan is called once per scroll callback.
        tracker.scanner.scan();
    }
}
