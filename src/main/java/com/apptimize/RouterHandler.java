/*
 * Takes the service's messages on a client Looper and passes each one to a ServiceMessageTask,
 * which decides what to do with it. That task can fall back to the Handler's default handling
 * through the static handleUnknown.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the service's messages in a client process.
 */
class RouterHandler extends Handler {
    final AppDispatcher router;

    RouterHandler(AppDispatcher router, Looper looper) {
        super(looper);
        this.router = router;
    }

    @Override
    public void handleMessage(Message msg) {
        // The task runs right away on this Handler's Looper thread; nothing is queued.
        new ServiceMessageTask(this, msg).run();
    }

    /**
     * Static bridge so that code outside this class can reach the superclass handleMessage, which
     * the override otherwise hides.
     */
    static void handleUnknown(RouterHandler handler, Message msg) {
        handler.handleUnknown(msg);
    }

    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
