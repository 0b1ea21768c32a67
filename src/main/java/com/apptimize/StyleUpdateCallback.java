/*
 * Task that, when run, posts a StyleApplyCallback to the tracker's dispatcher, passing along the
 * style version and styles captured at construction; cancel does nothing.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateCallback extends Task {
    final ActivityTracker tracker;
    final Integer styleVersion;
    final List styles;

    StyleUpdateCallback(ActivityTracker tracker, Integer styleVersion, List styles) {
        this.tracker = tracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        this.tracker.dispatcher.post(new StyleApplyCallback(this));
    }

    @Override
    public void cancel() {
    }
}
