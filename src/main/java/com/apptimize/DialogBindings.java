package com.apptimize;

/**
 * Registers the dialog properties; the code names none of them, so none are registered.
 */
class DialogBindings {
    static void register(PropertyReader reader) {
    }
}
