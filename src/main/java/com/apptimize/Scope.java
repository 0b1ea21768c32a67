/*
 * Holds the result of one evaluation: the enrollments it selected, keyed by a long id, and those
 * that dropped out since the evaluation before it. The constructor copies both collections, so
 * later changes to the caller's map or list do not show here.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The enrollments one evaluation selected, and those that dropped out since the one before.
 */
class Scope {
    private final Map<Long, Enrollment> participating;
    private final List<Enrollment> unassigned;
    private final long sequence;

    Scope(Map<Long, Enrollment> participating, List<Enrollment> unassigned, long sequence) {
        this.participating = new HashMap<Long, Enrollment>(participating);
        this.unassigned = new ArrayList<Enrollment>(unassigned);
        this.sequence = sequence;
    }

    /**
     * Returns the internal copy itself, so a caller that changes it changes this Scope.
     */
    Map<Long, Enrollment> getParticipating() {
        return participating;
    }

    List<Enrollment> getUnassigned() {
        return unassigned;
    }
}
