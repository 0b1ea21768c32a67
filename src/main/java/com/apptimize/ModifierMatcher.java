package com.apptimize;

/**
 * Tracks the innermost Enrollment that is currently entered.
 */
class ModifierMatcher extends StackedMatcher<Enrollment, Enrollment> {
    ModifierMatcher() {
        // The value outside any Enrollment is null.
        super(Enrollment.class, null);
    }

    @Override
    protected Enrollment matchValue(Enrollment value) {
        return value;
    }
}
