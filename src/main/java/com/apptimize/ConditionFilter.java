package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A leaf guarded by a list of conditions.
 */
abstract class ConditionFilter implements FilterNode {
    abstract List<Condition> getConditions();

    @Override
    public boolean accept(Visitor visitor) {
        // Leaves have no children, so a visitor's choice to descend changes nothing.
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        return Collections.emptyList();
    }
}
