package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A leaf that hangs directly under the config root.
 */
abstract class RootNode implements FilterNode {
    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        // Always empty, so a walk over children ends at this node.
        return Collections.emptyList();
    }
}
