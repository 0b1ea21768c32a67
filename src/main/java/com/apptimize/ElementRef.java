package com.apptimize;

/**
 * A window element (a popup, a dialog) that the SDK tracks beside the activity; equal when the target is.
 */
class ElementRef {
    private final Object target;

    ElementRef(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }

    /**
     * Compares targets by identity. Two refs to distinct targets that are equal() are still
     * unequal, matching identityHashCode.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ElementRef && ((ElementRef) o).target == target;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target);
    }
}
