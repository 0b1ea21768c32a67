/*
 * Runs a visual update: reads the tracker's current config snapshot, logs how many visual changes
 * it holds, and starts the image loader on them with a StyleUpdateCallback. That callback carries
 * the style version read at that moment. refresh only changes the log prefix, and with no snapshot
 * the task ends at once.
 */
package com.apptimize;

import java.util.List;

/**
 * Loads the images of the current snapshot's visual changes, then applies the changes (StyleUpdateCallback).
 */
class PostUpdateTask extends Counter {
    private static final String LOG_TAG = PostUpdateTask.class.getSimpleName();
    final ActivityTracker tracker;
    final boolean refresh;

    PostUpdateTask(ActivityTracker tracker, boolean refresh) {
        this.tracker = tracker;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        ConfigSnapshot snapshot = tracker.configStore.getConfigSnapshot();
        if (snapshot == null) {
            return;
        }
        List<PathStep> steps = snapshot.getExperiments();
        Logger.logDebug(LOG_TAG, (refresh ? "refresh: " : "update: ") + steps.size() + " visual changes");
        tracker.imageLoader.load(steps, new StyleUpdateCallback(tracker, tracker.styles.getVersion(), steps));
    }
}
