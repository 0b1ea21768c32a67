/*
 * Builds, from the current config snapshot, a map from each active enrollment's id to its
 * experiment id, experiment name and variant name, and publishes it through the shared reference
 * for another thread to read.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class ExperimentMapTask extends Counter {
    final ExperimentMapGetter getter;
    final AtomicReference<Map<Long, Map<String, Object>>> holder;

    ExperimentMapTask(ExperimentMapGetter getter, AtomicReference<Map<Long, Map<String, Object>>> holder) {
        this.getter = getter;
        this.holder = holder;
    }

    @Override
    public void run() {
        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>();
        ConfigSnapshot snapshot = Apptimize.configStore.getConfigSnapshot();
        // With no snapshot the published map is empty, never null.
        if (snapshot != null) {
            for (Enrollment enrollment : snapshot.getExperimentsById(snapshot.getActiveIds())) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("experimentId", enrollment.getExperimentId());
                info.put("experimentName", enrollment.getExperimentName());
                info.put("variantName", enrollment.getName());
                result.put(enrollment.getId(), info);
            }
        }
        holder.set(result);
    }
}
