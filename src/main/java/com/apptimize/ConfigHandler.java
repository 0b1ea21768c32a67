package com.apptimize;

/**
 * A new snapshot: its visual changes are applied.
 */
class ConfigHandler implements ConfigStore.SnapshotListener {
    final ActivityTracker tracker;

    /**
     * The callback argument is not kept.
     */
    ConfigHandler(ActivityTracker tracker, ActivityMonitorCallback unused) {
        this.tracker = tracker;
    }

    @Override
    public void onSnapshotChanged(ConfigSnapshot snapshot) {
        // Each snapshot posts a tracker update; the snapshot itself isn't read here.
        ActivityTracker.postUpdate(tracker, false);
    }
}
