package com.apptimize;

/**
 * An expression naming a value of the running app, looked up in the load options.
 */
class ExpressionOperand extends Operand {
    ExpressionOperand(String expression, SdkContext context) {
        super(expression);
    }

    /**
     * A key the lookup lacks gives null.
     */
    @Override
    Object valueFor(LoadOptions options) {
        ValueLookup lookup = options.valueLookup();
        return lookup.hasKey(text) ? lookup.get(text) : null;
    }

    /**
     * Always false, whatever the expression.
     */
    @Override
    boolean exists(LoadOptions options) {
        return false;
    }
}
