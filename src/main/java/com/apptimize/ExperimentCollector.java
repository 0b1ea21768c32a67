/*
 * Node handler for a config walk that fills maps owned by the caller: each enrollment reached
 * while the composite matcher holds goes into selected and visited by id, and each variable
 * reached under a current modifier goes into targets by name, with that modifier's id in lookup.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the variants that are on for the user, and their variables.
 */
class ExperimentCollector implements NodeHandler {
    private final Map<Long, Enrollment> participating;
    private final Map<Long, Enrollment> selected;
    private final Set<Long> visited;
    private final Map<String, Variant> targets;
    private final Map<String, Long> lookup;
    private final List<PathStep> applied;
    private final SdkContext state;
    /**
     * Both matchers must be set before the first onNode, which dereferences them.
     */
    ModifierMatcher modifierMatcher;
    CompositeMatcher compositeMatcher;

    ExperimentCollector(Map<Long, Enrollment> participating, Map<Long, Enrollment> selected, Set<Long> visited,
                        Map<String, Variant> targets, Map<String, Long> lookup, List<PathStep> applied,
                        SdkContext state) {
        this.participating = participating;
        this.selected = selected;
        this.visited = visited;
        this.targets = targets;
        this.lookup = lookup;
        this.applied = applied;
        this.state = state;
    }

    @Override
    public void onNode(FilterNode node) {
        if (!compositeMatcher.current()) {
            return;
        }
        if (node instanceof Enrollment) {
            Enrollment enrollment = (Enrollment) node;
            selected.put(enrollment.getId(), enrollment);
            visited.add(enrollment.getId());
        } else if (node instanceof Variant && modifierMatcher.current() != null) {
            Variant variable = (Variant) node;
            targets.put(variable.getName(), variable);
            lookup.put(variable.getName(), modifierMatcher.current().getId());
        }
    }
}
