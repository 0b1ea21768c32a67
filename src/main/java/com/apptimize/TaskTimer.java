package com.apptimize;

import android.os.Handler;

/**
 * A one-shot timer for one task: each schedule replaces the pending run.
 */
class TaskTimer {
    private final Handler handler;
    private final Counter task;

    TaskTimer(Handler handler, Counter task) {
        this.handler = handler;
        this.task = task;
    }

    void schedule() {
        // A pending delayed run is dropped first, so the task runs now and not again later.
        handler.removeCallbacks(task);
        task.run();
    }

    void schedule(long delayMillis) {
        handler.removeCallbacks(task);
        // Repeated calls replace each other, so only the last delay counts.
        handler.postDelayed(task, delayMillis);
    }
}
