package com.apptimize;

/**
 * The last change of the app's state that subscribers were told of.
 */
enum LifecycleTransition {
    NONE,
    STARTED,
    FOREGROUND,
    BACKGROUND
}
