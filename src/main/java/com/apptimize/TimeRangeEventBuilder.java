package com.apptimize;

/**
 * Builds the server-response event: first and last sequence numbers of a sent batch and the server's time.
 */
abstract class TimeRangeEventBuilder<T extends TimeRangeEventBuilder<T>> extends PayloadBuilder<T, TimeRangeEvent> {
    private long serverTime;
    private long firstTimestamp;
    private long lastTimestamp;

    TimeRangeEventBuilder(PayloadTypes type) {
        super(type);
    }

    T setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    T setFirstTimestamp(long firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
        return self();
    }

    T setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
        return self();
    }

    @Override
    public TimeRangeEvent build() {
        return new TimeRangeEvent(this);
    }

    static long getFirstTimestamp(TimeRangeEventBuilder<?> builder) {
        return builder.firstTimestamp;
    }

    static long getLastTimestamp(TimeRangeEventBuilder<?> builder) {
        return builder.lastTimestamp;
    }

    static long getEventCount(TimeRangeEventBuilder<?> builder) {
        return builder.serverTime;
    }
}
