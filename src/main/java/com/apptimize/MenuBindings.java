package com.apptimize;

/**
 * Registers the menu properties; the code names none of them, so none are registered.
 */
class MenuBindings {
    static void register(PropertyReader reader) {
    }
}
