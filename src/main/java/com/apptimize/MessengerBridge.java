/*
 * Abstract bridge around a Messenger that sends Messages, optionally with a flag, logs named
 * events and records method durations in nanoseconds.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerBridge {
    abstract void send(Message msg);
    abstract void sendWithFlag(Message msg, boolean flag);
    abstract void logEvent(String name, String message, Object... params);
    abstract Messenger getMessenger();
    abstract void recordDuration(String methodId, long durationNanos);
}
