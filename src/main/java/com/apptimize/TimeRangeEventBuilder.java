/*
 * A fluent builder: each setter stores a long and returns self(), so calls chain on the concrete
 * subtype, and build passes the builder itself to TimeRangeEvent. The static getters let code
 * outside the builder read the fields.
 */
package com.apptimize;

/**
 * Builds the server-response event: first and last sequence numbers of a sent batch and the server's time.
 */
abstract class TimeRangeEventBuilder<T extends TimeRangeEventBuilder<T>> extends PayloadBuilder<T, TimeRangeEvent> {
    /**
     * Any field left unset stays 0.
     */
    private long serverTime;
    private long firstSequence;
    private long lastSequence;

    TimeRangeEventBuilder(PayloadTypes type) {
        super(type);
    }

    T setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    T setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return self();
    }

    T setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return self();
    }

    @Override
    public TimeRangeEvent build() {
        return new TimeRangeEvent(this);
    }

    /**
     * Static accessors that take a builder of any subtype.
     */
    static long getFirstSequence(TimeRangeEventBuilder<?> builder) {
        return builder.firstSequence;
    }

    static long getLastSequence(TimeRangeEventBuilder<?> builder) {
        return builder.lastSequence;
    }

    static long getServerTime(TimeRangeEventBuilder<?> builder) {
        return builder.serverTime;
    }
}
