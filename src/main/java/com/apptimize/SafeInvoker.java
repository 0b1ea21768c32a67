package com.apptimize;

/**
 * Runs a task so that an exception inside it is logged and gives the default value.
 */
class SafeInvoker {
    /**
     * Catches only RuntimeException; with rethrow it is logged, then propagated unchanged.
     */
    static <T> T call(String tag, T defaultValue, BreakFlags<T> task, boolean rethrow) {
        try {
            return task.compute();
        } catch (RuntimeException e) {
            Logger.logErrorThrowable(tag, task.getName(), e);
            if (rethrow) {
                throw e;
            }
            return defaultValue;
        }
    }
}
