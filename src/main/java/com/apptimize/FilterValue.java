/*
 * Value leaves take the visitor's FilterValue overload and report no children, so a tree walk ends
 * at them.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A leaf that carries a value.
 */
abstract class FilterValue implements FilterNode {
    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        return Collections.emptyList();
    }
}
