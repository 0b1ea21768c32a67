package com.apptimize;

/**
 * How soon a tracked event should reach the store: IMMEDIATE asks for an upload.
 */
enum EventPriority {
    IMMEDIATE,
    /**
     * Does not ask for an upload.
     */
    NORMAL
}
