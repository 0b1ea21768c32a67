/*
 * Collects feature-flag variables while a tree of filter nodes is walked. Each Variant node
 * reached while the pass-through matcher has a current entry and the options matcher allows the
 * user is stored under its name. The two matcher fields have to be set before the walk starts.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the variables of the feature flags whose conditions allow the user.
 */
class SimpleCollector implements NodeHandler {
    private final Map<String, Variant> targets;
    private final Map<String, Long> lookup;
    private final List<PathStep> applied;
    private final SdkContext state;
    /**
     * Not set by the constructor; onNode throws a NullPointerException if these two are still
     * null.
     */
    PassThroughMatcher passThroughMatcher;
    OptionsMatcher optionsMatcher;

    SimpleCollector(Map<String, Variant> targets, Map<String, Long> lookup, List<PathStep> applied,
                    SdkContext state) {
        this.targets = targets;
        this.lookup = lookup;
        this.applied = applied;
        this.state = state;
    }

    @Override
    public void onNode(FilterNode node) {
        if (node instanceof Variant && passThroughMatcher.current() != null && optionsMatcher.isAllowed()) {
            Variant variable = (Variant) node;
            // Keyed by name, so a later variant with the same name replaces the earlier one.
            targets.put(variable.getName(), variable);
        }
    }
}
