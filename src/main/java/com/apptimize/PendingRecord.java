package com.apptimize;

class PendingRecord {
    EventType payload;
    String key;
    long timestamp;
    final TraceLogger owner;

    private PendingRecord(TraceLogger owner) {
        this.owner = owner;
    }

    // The second parameter only distinguishes this constructor from the private one.
    PendingRecord(TraceLogger owner, FlushTask2 unused) {
        this(owner);
    }
}
