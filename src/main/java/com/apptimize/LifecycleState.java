package com.apptimize;

/**
 * Where the app stands between its activities' resumes and pauses.
 */
enum LifecycleState {
    INITIAL,
    ACTIVE,
    PAUSING,
    BACKGROUND
}
