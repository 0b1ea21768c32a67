/*
 * Operand whose value is its own text whatever the options are, and whose exists check always
 * returns false.
 */
package com.apptimize;

/**
 * A literal value.
 */
class ConstantOperand extends Operand {
    ConstantOperand(String value) {
        super(value);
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
