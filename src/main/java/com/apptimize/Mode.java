package com.apptimize;

/**
 * What a request to the RequestDispatcher asks for.
 */
enum Mode {
    UPDATE,
    SWITCH,
    RESTORE,
    APPLY,
    REAPPLY,
    NONE,
    DEFAULT
}
