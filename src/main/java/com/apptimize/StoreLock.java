package com.apptimize;

import java.io.IOException;

/**
 * A lock around the SDK's stored state. begin/end are lock/unlock for callers that don't declare
 * IOException: a failure passes through them undeclared.
 */
abstract class StoreLock {
    abstract void lock() throws IOException;

    abstract void unlock() throws IOException;

    void begin() {
        try {
            lock();
        } catch (IOException e) {
            // The IOException is thrown as it is, not wrapped, though begin() declares nothing.
            StoreLock.<RuntimeException>rethrow(e);
        }
    }

    void end() {
        try {
            unlock();
        } catch (IOException e) {
            StoreLock.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void rethrow(Exception e) throws E {
        // The cast to E is erased at runtime, so the checked exception passes while the compiler
        // sees only a RuntimeException.
        throw (E) e;
    }
}
