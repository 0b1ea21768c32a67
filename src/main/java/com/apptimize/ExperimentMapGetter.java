/*
 * Fetches the experiment map by running ExperimentMapTask through runAndWait, then returning
 * whatever the task stored in the shared reference.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class ExperimentMapGetter extends BreakFlags<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;

    ExperimentMapGetter(ApptimizeOptions apptimizeOptions) {
        this.options = apptimizeOptions;
    }

    @Override
    public Map<Long, Map<String, Object>> compute() {
        // Starts as null, so null comes back if the task stores nothing.
        final AtomicReference<Map<Long, Map<String, Object>>> experimentMap = new AtomicReference(null);
        Apptimize.H.getRuntime().runAndWait(new ExperimentMapTask(this, experimentMap));
        return experimentMap.get();
    }
}
