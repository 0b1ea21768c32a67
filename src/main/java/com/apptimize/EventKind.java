/*
 * Three kinds of change that an event can describe.
 */
package com.apptimize;

enum EventKind {
    UPDATED,
    CREATED,
    REMOVED
}
