package com.apptimize;

/**
 * Tracks the innermost ExperimentBucket that is currently entered.
 */
class PassThroughMatcher extends StackedMatcher<ExperimentBucket, ExperimentBucket> {

    public PassThroughMatcher() {
        super(ExperimentBucket.class, null);
    }

    @Override
    protected ExperimentBucket matchValue(ExperimentBucket value) {
        return value;
    }
}
