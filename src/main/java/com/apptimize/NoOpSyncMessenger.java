/*
 * A messenger bridge that discards every send, event and duration. It still hands out a real
 * Messenger, created on first request and then reused, so callers that need one get a usable
 * object.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class NoOpSyncMessenger extends MessengerBridge
{

    private Messenger messenger = null;

    public NoOpSyncMessenger()
    {

    }

    @Override
    public Messenger getMessenger()
    {
        if (messenger == null)
        {
            // A Handler built with no arguments binds to the calling thread's Looper, so the first
            // call must come from a thread that has one.
            this.messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void send(Message msg)
    {
        //do nothing.
    }

    @Override
    public void sendWithFlag(Message msg, boolean isSticky)
    {
        //do nothing
    }

    @Override
    public void logEvent(String name, String experiment, Object... args)
    {
        //do nothing.
    }

    @Override
    public void recordDuration(String experiment, long durationNano)
    {
        //do nothing
    }

}
