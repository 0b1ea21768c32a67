package com.apptimize;

/**
 * A condition's operator, written under its wire name.
 */
enum Operator {
    EQUALS("="),
    NOT_EQUALS("!="),
    MATCHES("~"),
    NOT_MATCHES("!~"),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    LESS("<"),
    LESS_OR_EQUAL("<="),
    IS_TRUE("true"),
    IN("in"),
    NOT_IN("not_in"),
    INTERSECTS("intersects"),
    AND("and"),
    OR("or"),
    NOT("not"),
    UNDETERMINED("undetermined"),
    DETERMINED("determined"),
    VALUE_MISSING("value_missing"),
    VALUE_PRESENT("value_present"),
    KEY_PRESENT("key_present"),
    KEY_MISSING("key_missing"),
    OPERATOR_VALID("operator_valid"),
    OPERATOR_INVALID("operator_invalid"),
    UNKNOWN("unknown");

    private final String wireName;

    Operator(String wireName) {
        this.wireName = wireName;
    }

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator != UNKNOWN && operator.wireName.equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
