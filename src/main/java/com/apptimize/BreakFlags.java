package com.apptimize;

/**
 * A body of work that the facade runs guarded: an exception inside it is logged and gives null.
 */
abstract class BreakFlags<T> {
    private static final String LOG_TAG = BreakFlags.class.getSimpleName();
    static boolean breakEarly = false;

    public abstract T compute();

    String getName() {
        return getClass().getSimpleName();
    }

    T run() {
        try {
            // Any Throwable, errors included, is logged under the subclass name and gives null,
            // like a null result.
            return compute();
        } catch (Throwable t) {
            Logger.logErrorThrowable(LOG_TAG, getName(), t);
            return null;
        }
    }
}
