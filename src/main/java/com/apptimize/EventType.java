package com.apptimize;

/**
 * Kinds of diagnostic events the SDK reports about itself; a, b, c, d and f are the trace kinds.
 */
enum EventType {
    WRONG_PROCESS,
    STORAGE_FAILURE,
    SYNC_ERROR,
    SIGNING_CERTIFICATE,
    HOOKS_UNSUPPORTED,
    CONFIG_SNAPSHOT,
    DEVICE_STATUS,
    ERROR,
    /**
     * Adding a kind anywhere but the end shifts the ordinal() of every later kind.
     */
    a,
    b,
    c,
    d,
    f
}
