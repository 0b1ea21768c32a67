/*
 * Collects a start and an end time and builds a LongRangePayload from the builder. Both default to
 * 0 and are stored exactly as given, with no ordering enforced between them.
 */
package com.apptimize;

public  abstract  class LongFilterBuilder<T extends LongFilterBuilder<T>> extends PayloadBuilder<T, LongRangePayload> {

    private long startTime;
    private long endTime;

    public LongFilterBuilder(PayloadTypes types) {
        super(types);
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    @Override
    public LongRangePayload build() {
        return new LongRangePayload(this);
    }

    /**
     * Static readers give raw-typed access to the two private times.
     */
    static long startTimeOf(LongFilterBuilder builder) {
        return builder.startTime;
    }

    static long endTimeOf(LongFilterBuilder builder) {
        return builder.endTime;
    }
}
