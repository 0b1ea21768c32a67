/*
 * Four constants with no fields or behaviour of their own.
 */
package com.apptimize;

enum ValueKind {
    FIRST,
    SECOND,
    THIRD,
    FOURTH
}
