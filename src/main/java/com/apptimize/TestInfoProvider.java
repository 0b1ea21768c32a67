/*
 * Produces the map of test info by running a TestInfoTask, given this provider (whose options it
 * can read) and a holder, on the core executor; null is returned if the holder stays empty.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoProvider extends BreakFlags<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoProvider(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> compute() {
        final AtomicReference<Map<String, ApptimizeTestInfo>> holder = new AtomicReference<Map<String, ApptimizeTestInfo>>();
        Apptimize.coreProvider.getExecutor().execute(new TestInfoTask(this, holder));
        // We know that the executor executes synchronously
        return holder.get();
    }

}
