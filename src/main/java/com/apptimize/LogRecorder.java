/*
 * Keeps the last 200 log lines in memory, one string for each record call.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the SDK's most recent log lines in memory.
 */
final class LogRecorder {
    private static final int CAPACITY = 200;
    private static final Deque<String> records = new ArrayDeque<String>();

    private LogRecorder() {
    }

    static synchronized void record(String level, String tag, String msg, Throwable throwable) {
        // Removing the oldest line before adding keeps the size at CAPACITY at most; the method is
        // synchronized because ArrayDeque is not thread-safe.
        if (records.size() == CAPACITY) {
            records.removeFirst();
        }
        String line = level + " " + tag + " " + msg;
        // The throwable's stack trace is appended to the same line.
        records.addLast(throwable == null ? line : line + " " + Logger.stackTraceOf(throwable));
    }
}
