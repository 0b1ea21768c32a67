package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers which experiments the last evaluation found the user in, and when.
 */
class Clock {
    private List<ExperimentConfig> current = new ArrayList<ExperimentConfig>();
    private long updated;

    synchronized void update(List<ExperimentConfig> results) {
        // Takes a copy, so the caller's list can change afterwards; the time is stamped with it.
        current = new ArrayList<ExperimentConfig>(results);
        updated = DeviceIdentity.currentTime();
    }
}
