package com.apptimize;

/**
 * Logs how each node was matched, then hands it on to the next handler, if any.
 */
class NodeMatcher implements NodeHandler {
    private static final String LOG_TAG = NodeMatcher.class.getSimpleName();

    private final NodeHandler next;
    OptionsMatcher optionsMatcher;
    IdSetMatcher idMatcher;
    CompositeMatcher compositeMatcher;

    NodeMatcher(NodeHandler next) {
        this.next = next;
    }

    @Override
    public void onNode(FilterNode node) {
        // All three matchers must be set before the walk. The message is built even when verbose
        // output is off.
        Logger.logVerbose(LOG_TAG, node.getClass().getSimpleName() + " allowed=" + optionsMatcher.isAllowed()
                + " forced=" + idMatcher.isActive() + " on=" + compositeMatcher.current());
        // next may be null, which makes this the last handler.
        if (next != null) {
            next.onNode(node);
        }
    }
}
