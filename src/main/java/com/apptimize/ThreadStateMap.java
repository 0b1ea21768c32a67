package com.apptimize;

import java.util.HashMap;

/**
 * Trace state per thread id.
 */
class ThreadStateMap extends HashMap<Long, ThreadState> {
    /**
     * HashMap is not synchronized, so threads sharing this map need outside locking.
     */
    final TraceLogger owner;

    ThreadStateMap(TraceLogger owner) {
        this.owner = owner;
    }
}
