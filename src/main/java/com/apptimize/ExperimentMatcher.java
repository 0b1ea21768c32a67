package com.apptimize;

import java.util.Stack;

/**
 * The root walk of an evaluation: puts the user in a bucket of each experiment it enters, for the matchers
 * to read.
 */
class ExperimentMatcher extends MatcherVisitor {
    private final String installId;
    private final String customerId;
    private final Stack<Integer> buckets = new Stack<Integer>();

    ExperimentMatcher(String installId, String customerId, NodeHandler next) {
        super(next);
        this.installId = installId;
        this.customerId = customerId;
    }

    @Override
    public boolean visit(ExperimentConfig experiment) {
        // The bucket covers this experiment's subtree only. It is popped in finally so an outer
        // experiment's bucket returns even if the walk throws. A null bucket is stored as -1.
        Integer bucket = experiment.computeBucket(installId, customerId);
        buckets.push(bucket != null ? bucket : -1);
        try {
            return visit((FilterNode) experiment);
        } finally {
            buckets.pop();
        }
    }

    /**
     * -1 outside any experiment, the same value as an experiment with no bucket.
     */
    static int bucketOf(ExperimentMatcher matcher) {
        return matcher.buckets.isEmpty() ? -1 : matcher.buckets.peek();
    }
}
