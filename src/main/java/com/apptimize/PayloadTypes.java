/*
 * Names each kind of event a PayloadBuilder is created for.
 */
package com.apptimize;

/**
 * Kinds of stored events.
 */
enum PayloadTypes {
    EXPERIMENTS,
    SERVER_RESPONSE,
    INT,
    LIST,
    EMPTY,
    ERROR,
    ATTRIBUTE_CHANGE,
    TOKEN,
    TOKEN_CLEAR,
    GAP,
    EVENT
}
