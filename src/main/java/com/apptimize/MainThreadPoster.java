/*
 * Posts tasks to one Handler bound to the main Looper, created when the class loads.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the app's main thread.
 */
final class MainThreadPoster {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadPoster() {
    }

    static void post(String tag, Runnable task) {
        // post returns false when the looper is quitting; the task then never runs, and only its
        // class name is logged.
        if (!handler.post(task)) {
            Logger.logWarning(tag, task.getClass().getSimpleName());
        }
    }
}
