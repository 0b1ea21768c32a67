/*
 * Hands one evaluation result to every observer registered on a RequestDispatcher. The task keeps
 * the request id, scope, snapshot and metadata it was built with, and run passes those same
 * objects to each observer in the order the observers collection gives them.
 */
package com.apptimize;

import java.util.Map;

class ResultDispatchTask extends Counter {
    final RequestDispatcher dispatcher;
    final int requestId;
    final Scope scope;
    final ConfigSnapshot snapshot;
    final Map<Integer, Integer> metadata;

    ResultDispatchTask(RequestDispatcher dispatcher, int requestId, Scope scope, ConfigSnapshot snapshot,
                       Map<Integer, Integer> metadata) {
        this.dispatcher = dispatcher;
        this.requestId = requestId;
        this.scope = scope;
        this.snapshot = snapshot;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        // Observers are called one after another on the thread that runs this task, so a slow or
        // throwing observer holds up, or keeps out, the ones after it.
        for (ResultListener observer : dispatcher.observers) {
            observer.onResult(requestId, scope, snapshot, metadata);
        }
    }
}
