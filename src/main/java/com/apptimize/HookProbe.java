package com.apptimize;

/**
 * A method MethodHooks hooks and calls to see whether its hooks catch calls.
 */
final class HookProbe {
    private static final String LOG_TAG = HookProbe.class.getSimpleName();

    /**
     * Only logs; the call itself is what a working hook must catch.
     */
    static void probe(String value) {
        Logger.logDebugLocal(LOG_TAG, value);
    }

}
