/*
 * For each entered Experiment2, pushes whether the bucket reported by the linked ExperimentMatcher
 * lies inside one of that experiment's allocation ranges, provided the enclosing experiment also
 * matched. The ExperimentMatcher must be set through setExperimentMatcher before nodes are
 * visited.
 */
package com.apptimize;

/**
 * Matches the time range of experiments
 */
class TimeRangeMatcher extends StackedMatcher<Experiment2, Boolean> {

    ExperimentMatcher experimentMatcher;

    public TimeRangeMatcher() {
        super(Experiment2.class, true);
    }

    @Override
    protected Boolean matchValue(Experiment2 experiment) {
        boolean value = current();

        for (IntRange timeRange : experiment.getAllocation().getRanges()) {
            // Ranges are half-open: with bucket 42, a range from 0 to 50 matches but one from 50
            // to 100 does not, and a false parent value never yields true.
            if ((value) && (ExperimentMatcher.bucketOf(experimentMatcher) >= timeRange.getMin())
                    && (ExperimentMatcher.bucketOf(experimentMatcher) < timeRange.getMax())) {
                return true;
            }
            if (ActionPayload.flag) {
                break;
            }
        }
        return false;
    }

    static ExperimentMatcher setExperimentMatcher(TimeRangeMatcher matcher, ExperimentMatcher experimentMatcher) {
        matcher.experimentMatcher = experimentMatcher;
        return experimentMatcher;
    }
}
