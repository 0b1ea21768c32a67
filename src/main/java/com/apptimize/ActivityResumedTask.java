package com.apptimize;

import android.app.Activity;

/**
 * Binds the resumed activity's views and tells the ConfigStore the activity is shown.
 */
class ActivityResumedTask extends ActivityCallback {
    final ActivityTracker tracker;

    ActivityResumedTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        // An untracked activity gets no layout listeners and nothing goes to the ConfigStore.
        if (!tracker.isActivityTracked(activity)) {
            return;
        }
        ViewNode node = tracker.getActivityView(activity);
        // The decor view is the root of the window, so listeners cover the whole hierarchy.
        ActivityTracker.attachLayoutListeners(tracker, node, activity.getWindow().getDecorView());
        tracker.configStore.enqueue(tracker.getActivityActions(activity));
    }
}
