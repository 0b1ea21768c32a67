package com.apptimize;

/**
 * Registers the tab properties; the code names none of them, so none are registered.
 */
class TabBindings {
    static void register(PropertyReader reader) {
    }
}
