package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Fetches, from each of several URLs, the set of strings it serves (a JSON array), and keeps them by URL.
 * The outcome of a fetch is run on the result executor.
 */
class SetFetcher {
    final Executor requestExecutor;
    final Executor resultDispatcher;
    /**
     * Concurrent, so puts and reads may come from different threads; a URL loaded twice keeps the
     * later set.
     */
    final Map<String, Set<String>> results = new ConcurrentHashMap<String, Set<String>>();

    SetFetcher(Executor requestExecutor, Executor resultDispatcher) {
        this.requestExecutor = requestExecutor;
        this.resultDispatcher = resultDispatcher;
    }

    void fetch(List<String> urls, CompletionCallback callback, FailurePolicy policy) {
        new FetchJob(this, urls, callback, policy).run();
    }

    void onFileLoaded(String url, Set<String> result) {
        results.put(url, result);
    }
}
