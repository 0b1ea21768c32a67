/*
 * Produces the map of instant-update and winner info by running an InstantUpdatesTask, given this
 * provider (whose options it can read) and a holder, on the core executor. It returns whatever the
 * task stored, or null if it stored nothing.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class InstantUpdatesProvider extends BreakFlags<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {
    final ApptimizeOptions options;
    
    InstantUpdatesProvider(ApptimizeOptions options) {
        this.options = options;
    }
    
    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> compute() {
        final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> holder = new AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>>();
        Apptimize.coreProvider.getExecutor().execute(new InstantUpdatesTask(this, holder));
        // We know that the executor executes synchronously
        return holder.get();
    }
}
