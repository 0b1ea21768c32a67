package com.apptimize;

import android.os.HandlerThread;

/**
 * A started thread with a Looper, for the sync messengers' handlers.
 */
final class HandlerHolder extends HandlerThread {
    private HandlerHolder() {
        super(HandlerHolder.class.getSimpleName());
    }

    /**
     * Started before it is returned; getLooper() on an unstarted HandlerThread returns null.
     */
    static HandlerHolder create() {
        HandlerHolder holder = new HandlerHolder();
        holder.start();
        return holder;
    }
}
