package com.apptimize;

/**
 * Hands each node to two handlers in turn.
 */
class MatcherChain implements NodeHandler {
    private final NodeHandler first;
    private final NodeHandler second;

    MatcherChain(NodeHandler first, NodeHandler second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void onNode(FilterNode node) {
        // The first handler always sees the node before the second. If it throws, the second never
        // runs.
        first.onNode(node);
        second.onNode(node);
    }
}
