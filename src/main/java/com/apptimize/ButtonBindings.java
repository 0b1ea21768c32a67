package com.apptimize;

/**
 * Registers the button properties; the code names none of them, so none are registered.
 */
class ButtonBindings {
    /**
     * Leaves the reader unchanged; calling it has no effect.
     */
    static void register(PropertyReader reader) {
    }
}
