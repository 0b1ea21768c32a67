/*
 * Orders RuleNode instances by ascending Integer specificity looked up in the map given to the
 * constructor, so a node mapped to 2 sorts before one mapped to 5.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<RuleNode> {
    final MatchSet matchSet;
    final Map matchSpecificities;

    SpecificityComparator(MatchSet matchSet, Map specificities) {
        this.matchSet = matchSet;
        this.matchSpecificities = specificities;
    }

    @Override
    public int compare(RuleNode o1, RuleNode o2) {
        // A node missing from the map yields null, and compareTo then throws NullPointerException.
        Integer s1 = (Integer)matchSpecificities.get(o1),
                s2 = (Integer)matchSpecificities.get(o2);
        return s1.compareTo(s2);
    }
}
