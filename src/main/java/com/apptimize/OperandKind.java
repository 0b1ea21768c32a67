package com.apptimize;

/**
 * What a condition's value holds, by operator.
 */
enum OperandKind {
    NONE,
    UNTYPED,
    LIST,
    SET,
    ARRAY,
    TYPED
}
