/*
 * An operand whose value is always its pattern text and which never counts as present, since
 * exists returns false.
 */
package com.apptimize;

/**
 * A regular expression, compared as text.
 */
class RegexOperand extends Operand {
    RegexOperand(String regex) {
        super(regex);
    }

    @Override
    Object valueFor(LoadOptions options) {
        return text;
    }

    @Override
    boolean exists(LoadOptions options) {
        return false;
    }
}
