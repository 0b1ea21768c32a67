package com.apptimize;

/**
 * The outcome of a multi-URL fetch: what to run when every URL loaded, and what when one failed.
 */
interface CompletionCallback {
    Runnable success();

    /**
     * Both return the Runnable to run rather than running it.
     */
    Runnable failure();
}
