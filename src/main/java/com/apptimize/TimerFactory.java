package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's timer: creates TaskTimers that run their tasks on the main looper.
 */
class TimerFactory {
    /**
     * Every timer shares this one handler, so all their tasks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    TaskTimer createTimer(Counter task) {
        return new TaskTimer(handler, task);
    }
}
