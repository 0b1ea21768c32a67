package com.apptimize;

import java.util.concurrent.Executor;

/**
 * The owner of RefreshTask. Nothing in the SDK creates one or schedules a RefreshTask, so only the members
 * RefreshTask and ClearAndRefreshTask use stand here.
 */
abstract class ApiTransport {
    /**
     * Shares the SDK-wide pool from ThreadPools rather than owning one.
     */
    static final Executor executor = ThreadPools.executor;

    Object pending;

    abstract void rebuild();
}
