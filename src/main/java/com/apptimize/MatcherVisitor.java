package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the whole config tree; around each node its matchers push and pop their state, and in between the
 * handler is told of the node.
 */
class MatcherVisitor extends VisitorBase {
    private final List<StackedMatcher<?, ?>> matchers = new ArrayList<StackedMatcher<?, ?>>();
    private final NodeHandler handler;

    MatcherVisitor(NodeHandler handler) {
        this.handler = handler;
    }

    MatcherVisitor addMatcher(StackedMatcher<?, ?> matcher) {
        matchers.add(matcher);
        return this;
    }

    @Override
    public boolean visit(FilterNode node) {
        // Matchers push their state before the handler runs, so the handler sees state that
        // includes this node.
        for (StackedMatcher<?, ?> matcher : matchers) {
            matcher.onEvent(node);
        }
        handler.onNode(node);
        for (FilterNode child : node.getChildren()) {
            child.accept(this);
        }
        // Popped in the reverse order of pushing, so nested matchers unwind like a stack, after
        // all children are done.
        for (int i = matchers.size() - 1; i >= 0; i--) {
            matchers.get(i).onEventEnd(node);
        }
        return false;
    }
}
