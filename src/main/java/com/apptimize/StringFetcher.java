/*
 * Obtains a string by running a StringFetchTask, given this fetcher and a holder, on the core
 * executor; it returns the holder's content, or null if nothing was set.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringFetcher extends BreakFlags<String> {
    @Override
    public String compute() {
        final AtomicReference<String> holder = new AtomicReference<String>();
        Apptimize.coreProvider.getExecutor().execute(new StringFetchTask(this, holder));
        // We know that the executor executes synchronously
        return holder.get();
    }
}
