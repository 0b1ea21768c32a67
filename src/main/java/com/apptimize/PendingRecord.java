package com.apptimize;

class PendingRecord {
    EventType payload;
    String key;
    long timestamp;
    final IdGenerator owner;

    private PendingRecord(IdGenerator owner) {
        this.owner = owner;
    }

    // The second parameter only distinguishes this constructor from the private one.
    PendingRecord(IdGenerator owner, FlushTask2 unused) {
        this(owner);
    }
}
