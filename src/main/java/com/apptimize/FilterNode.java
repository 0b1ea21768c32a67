package com.apptimize;

import java.util.List;

/**
 * A node of the config tree.
 */
interface FilterNode {
    boolean accept(Visitor visitor);

    List<FilterNode> getChildren();
}
