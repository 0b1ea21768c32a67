/*
 * Queues one SetRequest per URL on the fetcher's request executor, each with its own listener
 * sharing one counter, callback and failure policy.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One multi-URL fetch: a request per URL, whose results count down to a single outcome.
 */
class FetchJob implements Runnable {
    final SetFetcher outer;
    private final List<String> urls;
    private final CompletionCallback callback;
    private final FailurePolicy policy;

    FetchJob(SetFetcher outer, List<String> urls, CompletionCallback callback, FailurePolicy policy) {
        this.outer = outer;
        this.urls = urls;
        this.callback = callback;
        this.policy = policy;
    }

    @Override
    public void run() {
        // One counter for all listeners, starting at the URL count; with an empty list nothing is
        // queued.
        AtomicInteger remaining = new AtomicInteger(urls.size());
        for (String url : urls) {
            outer.requestExecutor.execute(new SetRequest(url, new FetchCompletionListener(this, remaining, callback, policy)));
        }
    }
}
