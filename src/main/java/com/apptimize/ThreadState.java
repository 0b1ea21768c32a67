package com.apptimize;

/**
 * The trace state of one thread: its name, suppressed depth, id, open frames and depth.
 */
class ThreadState {
    final String name;
    int suppressedDepth;
    final long id;
    /**
     * Sized by TraceLogger.maxDepth as it is when the state is created; frames beyond that have no
     * slot.
     */
    final PendingRecord[] frames = new PendingRecord[TraceLogger.maxDepth];
    int depth;
    final TraceLogger owner;

    ThreadState(TraceLogger owner, Long threadId, String threadName) {
        this.owner = owner;
        // Unboxing: a null threadId throws NullPointerException.
        this.id = threadId;
        this.name = threadName;
    }
}
