/*
 * Four lifecycle states that an entry can be in.
 */
package com.apptimize;

enum EntryState {
    RUNNING,
    STARTED,
    STOPPED,
    IDLE
}
