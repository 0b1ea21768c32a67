package com.apptimize;

/**
 * Registers the spinner properties; the code names none of them, so none are registered.
 */
class SpinnerBindings {
    /**
     * Does nothing; the reader is left as it was.
     */
    static void register(PropertyReader reader) {
    }
}
