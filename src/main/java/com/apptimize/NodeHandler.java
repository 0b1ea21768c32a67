package com.apptimize;

/**
 * Told of each node a MatcherVisitor enters, after its matchers have taken the node in.
 */
interface NodeHandler {
    void onNode(FilterNode node);
}
