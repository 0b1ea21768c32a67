package com.apptimize;

/**
 * The trace state of one thread: name (a), suppressed depth (b), id (c), open frames (d) and depth (e).
 */
class ThreadState {
    final String a;
    int b;
    final long c;
    final PendingRecord[] d = new PendingRecord[TraceLogger.maxDepth];
    int e;
    final TraceLogger owner;

    ThreadState(TraceLogger owner, Long threadId, String threadName) {
        this.owner = owner;
        this.c = threadId;
        this.a = threadName;
    }
}
