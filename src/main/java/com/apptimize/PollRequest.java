package com.apptimize;

import android.os.Looper;

/**
 * What a watchdog asks about: the main thread, on behalf of the watching thread.
 */
class PollRequest {
    final Thread watcher;
    /**
     * Resolved when the request is built: the thread of the main Looper, whichever thread
     * constructs it.
     */
    final Thread target = Looper.getMainLooper().getThread();

    PollRequest(Thread watcher) {
        this.watcher = watcher;
    }
}
