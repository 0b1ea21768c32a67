package com.apptimize;

/**
 * Matches the time range of experiments
 */
class TimeRangeMatcher extends StackedMatcher<Experiment2, Boolean> {

    private TimeContext timestamp;

    public TimeRangeMatcher() {
        super(Experiment2.class, true);
    }

    @Override
    protected Boolean matchValue(Experiment2 experiment) {
        boolean value = current();

        for (TimeRange timeRange : experiment.schedule().timeRanges()) {
            if ((value) && (TimeContext.timeOf(timestamp) >= timeRange.start())
                    && (TimeContext.timeOf(timestamp) < timeRange.end())) {
                return true;
            }
            if (ActionPayload.flag) {
                break;
            }
        }
        return false;
    }

    static TimeContext setTimestamp(TimeRangeMatcher matcher, TimeContext timestamp) {
        matcher.timestamp = timestamp;
        return timestamp;
    }
}
