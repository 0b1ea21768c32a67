/*
 * For each entered Enrollment, pushes whether its id is in the given set, starting from false at
 * the root. isActive reports the top of that stack, and hasIds tells callers whether any ids were
 * supplied at all.
 */
package com.apptimize;

import java.util.Set;

public class IdSetMatcher extends StackedMatcher<Enrollment, Boolean> {
    private final Set<Long> ids;

    public IdSetMatcher(Set<Long> ids) {
        super(Enrollment.class, false);
        this.ids = ids;
    }

    public boolean isActive() {
        return current();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean matchValue(Enrollment enrollment) {
        return ids.contains(enrollment.getId());
    }
}
