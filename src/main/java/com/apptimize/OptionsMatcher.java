package com.apptimize;

import java.util.List;

/**
 * Evaluates the targeting conditions of each Resolvable node against the options: a node is allowed when it and
 * its ancestors pass all their conditions, forced when any of its extra conditions passes.
 */
class OptionsMatcher extends StackedMatcher<Resolvable, Boolean> {
    final LoadOptions options;
    private boolean forced;

    OptionsMatcher(LoadOptions options) {
        // Starts true, so a node with no Resolvable ancestors is allowed when its own conditions
        // pass.
        super(Resolvable.class, true);
        this.options = options;
    }

    @Override
    protected Boolean matchValue(Resolvable node) {
        // forced holds the result of the node matched last, not that of its ancestors.
        forced = anyTrue(node.getExtraConditions());
        // current() here is the enclosing result, so one failing ancestor blocks all of its
        // descendants.
        return current() && allTrue(node.getConditions());
    }

    boolean isAllowed() {
        return current();
    }

    boolean isForced() {
        return forced;
    }

    private boolean allTrue(List<Condition> conditions) {
        // No conditions means allowed, while no extra conditions means not forced.
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            // Only a Boolean TRUE passes. A null, false or non-Boolean result fails the node.
            if (!Boolean.TRUE.equals(condition.evaluate(options))) {
                return false;
            }
        }
        return true;
    }

    private boolean anyTrue(List<Condition> conditions) {
        if (conditions == null) {
            return false;
        }
        for (Condition condition : conditions) {
            if (Boolean.TRUE.equals(condition.evaluate(options))) {
                return true;
            }
        }
        return false;
    }
}
