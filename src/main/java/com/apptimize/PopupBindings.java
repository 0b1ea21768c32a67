package com.apptimize;

/**
 * Registers the popup properties; the code names none of them, so none are registered.
 */
class PopupBindings {
    static void register(PropertyReader reader) {
    }
}
