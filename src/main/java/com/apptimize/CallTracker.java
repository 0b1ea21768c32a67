package com.apptimize;

/**
 * Counts, per thread, how deep it is inside hooked calls.
 */
class CallTracker {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            // A one-element array lets the count change in place without setting the thread local
            // again.
            return new int[1];
        }
    };

    void enter() {
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }

    int depth() {
        return depth.get()[0];
    }
}
