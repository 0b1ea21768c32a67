package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Hands a task to the executor that owns its work.
 */
final class TaskRunner {
    private TaskRunner() {
    }

    static void execute(Executor target, Runnable task) {
        target.execute(task);
    }
}
