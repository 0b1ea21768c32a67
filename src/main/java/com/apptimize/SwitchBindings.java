package com.apptimize;

/**
 * Registers the switch properties; the code names none of them, so none are registered.
 */
class SwitchBindings {
    static void register(PropertyReader reader) {
    }
}
