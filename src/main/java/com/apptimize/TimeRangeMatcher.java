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
            if ((value) && (ExperimentMatcher.timeOf(experimentMatcher) >= timeRange.getMin())
                    && (ExperimentMatcher.timeOf(experimentMatcher) < timeRange.getMax())) {
                return true;
            }
            if (ActionPayload.flag) {
                break;
            }
        }
        return false;
    }

    static ExperimentMatcher setTimestamp(TimeRangeMatcher matcher, ExperimentMatcher timestamp) {
        matcher.experimentMatcher = timestamp;
        return timestamp;
    }
}
