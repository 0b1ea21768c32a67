/*
 * Builds a fresh map from each key the current config snapshot matches to an info object named
 * after that key. It publishes the map through the shared AtomicReference, so whoever passed in
 * the reference reads the result after the task has run.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class InstantUpdatesTask extends Counter {
    final InstantUpdatesProvider provider;
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> holder;

    InstantUpdatesTask(InstantUpdatesProvider provider,
                       AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> holder) {
        this.provider = provider;
        this.holder = holder;
    }

    @Override
    public void run() {
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> result = new HashMap<String, ApptimizeInstantUpdateOrWinnerInfo>();
        ConfigSnapshot snapshot = Apptimize.configStore.getConfigSnapshot();
        if (snapshot != null) {
            for (String name : snapshot.findMatchingKeys()) {
                result.put(name, new ApptimizeInstantUpdateOrWinnerInfo(name));
            }
        }
        // With no snapshot, an empty map is still set, so a reader finds an empty map rather than
        // null or an older value.
        holder.set(result);
    }
}
