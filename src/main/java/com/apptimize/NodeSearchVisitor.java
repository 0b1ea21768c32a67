/*
 * Depth-first search that offers each node to the target and recurses into its children only when
 * the target returns false. It reports true as soon as any child subtree does, which leaves the
 * remaining siblings unsearched.
 */
package com.apptimize;

public class NodeSearchVisitor extends VisitorBase {
    private final Visitor target;

    public NodeSearchVisitor(Visitor target) {
        this.target = target;
    }

    @Override
    public boolean visit(FilterNode node) {
        int controlFlag = StackedMatcher.flags;
        if (node.accept(target)) return true;
        for (FilterNode child : node.getChildren()) {
            if (child.accept(this)) return true;
            if (controlFlag != 0) {
                break;
            }
        }
        return false;
    }
}
