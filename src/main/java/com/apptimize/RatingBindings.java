package com.apptimize;

/**
 * Registers the rating properties; the code names none of them, so none are registered.
 */
class RatingBindings {
    static void register(PropertyReader reader) {
    }
}
