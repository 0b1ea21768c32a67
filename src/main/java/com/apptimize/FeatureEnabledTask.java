/*
 * Sets the shared flag to whether the current config snapshot's matching keys include the check's
 * name, or to false when there is no snapshot.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

class FeatureEnabledTask extends Counter {
    final FeatureEnabledCheck check;
    final AtomicBoolean enabled;

    FeatureEnabledTask(FeatureEnabledCheck check, AtomicBoolean enabled) {
        this.check = check;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        ConfigSnapshot snapshot = Apptimize.configStore.getConfigSnapshot();
        enabled.set(snapshot != null && snapshot.findMatchingKeys().contains(check.name));
    }
}
