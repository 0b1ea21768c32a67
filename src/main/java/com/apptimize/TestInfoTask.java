/*
 * A Counter that builds a fresh map from experiment name to ApptimizeTestInfo for the snapshot's
 * active experiments and publishes it through the holder.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class TestInfoTask extends Counter {
    final TestInfoProvider provider;
    final AtomicReference<Map<String, ApptimizeTestInfo>> holder;

    TestInfoTask(TestInfoProvider provider, AtomicReference<Map<String, ApptimizeTestInfo>> holder) {
        this.provider = provider;
        this.holder = holder;
    }

    @Override
    public void run() {
        Map<String, ApptimizeTestInfo> result = new HashMap<String, ApptimizeTestInfo>();
        ConfigSnapshot snapshot = Apptimize.configStore.getConfigSnapshot();
        // Without a snapshot the holder still gets an empty map, not null.
        if (snapshot != null) {
            for (Enrollment enrollment : snapshot.getExperimentsById(snapshot.getActiveIds())) {
                // When two enrollments share an experiment name, only the last one is kept.
                result.put(enrollment.getExperimentName(), new ApptimizeTestInfo(enrollment));
            }
        }
        holder.set(result);
    }
}
