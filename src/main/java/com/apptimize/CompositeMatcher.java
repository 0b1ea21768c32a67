/*
 * Computes the boolean pushed for each entered Resolvable node by combining the id-set, options
 * and time-range matchers, which must all be assigned through the static setters before any node
 * is visited. The value starts from the enclosing node's result, which is true at the root, and
 * later checks override earlier ones.
 */
package com.apptimize;

/**
 * A composite filter tree node matcher.
 */

class CompositeMatcher extends StackedMatcher<Resolvable, Boolean> {
    IdSetMatcher idMatcher;
    OptionsMatcher optionsMatcher;
    TimeRangeMatcher timeMatcher;

    public CompositeMatcher() {
        super(Resolvable.class, true);
    }

    @Override
    protected Boolean matchValue(Resolvable resolvable) {
        // When any ids are configured, an Enrollment takes the id matcher's top value directly and
        // skips every other check.
        if (idMatcher.hasIds() && resolvable instanceof Enrollment) {
            return this.idMatcher.isActive();
        }

        boolean value = current();
        if (!optionsMatcher.isAllowed()) {
            value = false;
        }
        if (resolvable instanceof Experiment2 && !timeMatcher.current()) {
            value = false;
        }
        // Forcing and an id match run last, so they win over a disallowed option or a failed time
        // range; for example, not allowed but forced gives true.
        if (optionsMatcher.isForced()) {
            value = true;
        }
        if (idMatcher.current()) {
            value = true;
        }
        return value;
    }

    /**
     * Each setter returns its argument so wiring and assignment can happen in one expression.
     */
    static TimeRangeMatcher setTimeMatcher(CompositeMatcher matcher, TimeRangeMatcher timeMatcher) {
        matcher.timeMatcher = timeMatcher;
        return timeMatcher;
    }

    static OptionsMatcher setOptionsMatcher(CompositeMatcher matcher, OptionsMatcher optionsMatcher) {
        matcher.optionsMatcher = optionsMatcher;
        return optionsMatcher;
    }

    static IdSetMatcher setIdMatcher(CompositeMatcher matcher, IdSetMatcher idMatcher) {
        matcher.idMatcher = idMatcher;
        return idMatcher;
    }
}
