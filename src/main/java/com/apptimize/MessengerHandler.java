/*
 * Hands each incoming message to a MessageDispatchTask, run at once on this handler's looper
 * thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the clients' messages in the service process.
 */
class MessengerHandler extends Handler {
    final SyncMessenger core;

    MessengerHandler(SyncMessenger core, Looper looper) {
        super(looper);
        this.core = core;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageDispatchTask(this, msg).run();
    }

    /**
     * The static bridge lets other code in the package fall back to Handler's default handling.
     */
    static void handleUnknown(MessengerHandler handler, Message msg) {
        handler.handleUnknown(msg);
    }

    /**
     * super.handleMessage can only be called from inside the subclass, and the override of
     * handleMessage hides it, so this private method exposes it.
     */
    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
