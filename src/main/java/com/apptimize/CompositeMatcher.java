package com.apptimize;

/**
 * A composite filter tree node matcher.
 */

class CompositeMatcher extends StackedMatcher<Resolvable, Boolean> {
    private IdSetMatcher idMatcher;
    private ModifierMatcher modifierMatcher;
    private TimeRangeMatcher timeMatcher;

    public CompositeMatcher() {
        super(Resolvable.class, true);
    }

    @Override
    protected Boolean matchValue(Resolvable resolvable) {
        if (idMatcher.hasIds() && resolvable instanceof Enrollment) {
            return this.idMatcher.isActive();
        }

        boolean value = current();
        if (!modifierMatcher.isAllowed()) {
            value = false;
        }
        if (resolvable instanceof Experiment2 && !timeMatcher.current()) {
            value = false;
        }
        if (modifierMatcher.isForced()) {
            value = true;
        }
        if (idMatcher.current()) {
            value = true;
        }
        return value;
    }

    static TimeRangeMatcher setTimeMatcher(CompositeMatcher matcher, TimeRangeMatcher timeMatcher) {
        matcher.timeMatcher = timeMatcher;
        return timeMatcher;
    }

    static ModifierMatcher setModifierMatcher(CompositeMatcher matcher, ModifierMatcher modifierMatcher) {
        matcher.modifierMatcher = modifierMatcher;
        return modifierMatcher;
    }

    static IdSetMatcher setIdMatcher(CompositeMatcher matcher, IdSetMatcher idMatcher) {
        matcher.idMatcher = idMatcher;
        return idMatcher;
    }
}
