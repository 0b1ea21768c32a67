/*
 * When run, removes one element reference from the tracker's element views.
 */
package com.apptimize;

class ReleaseElementTask extends Counter {
    final ActivityTracker tracker;
    final ElementRef elementRef;

    ReleaseElementTask(ActivityTracker tracker, ElementRef elementRef) {
        this.tracker = tracker;
        this.elementRef = elementRef;
    }

    @Override
    public void run() {
        tracker.elementViews.remove(elementRef);
    }
}
