/*
 * Lists the operator names a condition may carry; fromString maps text to a constant by exact,
 * case-sensitive name.
 */
package com.apptimize;

/**
 * A condition's operator.
 */
enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER,
    GREATER_OR_EQUAL,
    LESS,
    LESS_OR_EQUAL,
    IS_TRUE,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    UNDETERMINED,
    DETERMINED,
    VALUE_MISSING,
    VALUE_PRESENT,
    KEY_PRESENT,
    KEY_MISSING,
    OPERATOR_VALID,
    OPERATOR_INVALID,
    UNKNOWN;

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        // A null or unmatched name gives UNKNOWN instead of throwing as valueOf would, so unknown
        // operators still parse.
        return UNKNOWN;
    }
}
