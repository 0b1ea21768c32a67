package com.apptimize;

/**
 * What one evaluation yields: the scope for the next one and the snapshot.
 */
class DispatchResult {
    final RequestDispatcher owner;
    /**
     * Passed back with the next request as its scope.
     */
    final Scope scope;
    final ConfigSnapshot snapshot;

    DispatchResult(RequestDispatcher owner, Scope scope, ConfigSnapshot snapshot) {
        this.owner = owner;
        this.scope = scope;
        this.snapshot = snapshot;
    }
}
