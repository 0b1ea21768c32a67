/*
 * Collects the fields shared by stored-event builders and lets subclasses chain setters. T is the
 * concrete builder itself: each setter stores its value and returns self(), so a chain keeps the
 * subclass type and can go on with subclass setters. build, which subclasses supply, turns the
 * collected fields into the payload P, and toBaseEvent only delegates to it.
 */
package com.apptimize;

import java.util.Map;

/**
 * Builds one stored event: the fields every event carries, the subclass adds its own.
 */
abstract class PayloadBuilder<T extends PayloadBuilder<T, P>, P extends ActionPayload> {
    final PayloadTypes type;
    String token;
    long sequence;
    long timestamp;
    long createdTime;
    long elapsedTime;
    Map<String, Object> attributes;
    /**
     * A Long with no setter in this class, so it stays null unless a subclass assigns it.
     */
    Long key;
    String deviceId;

    PayloadBuilder(PayloadTypes type) {
        this.type = type;
    }

    /**
     * Subclasses return this; every setter relies on it to hand back the concrete builder type.
     */
    protected abstract T self();

    public abstract P build();

    P toBaseEvent() {
        return build();
    }

    PayloadTypes getPayloadType() {
        return type;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    long getCreatedTime() {
        return createdTime;
    }

    long getElapsedTime() {
        return elapsedTime;
    }

    Long getKey() {
        return key;
    }

    T setToken(String token) {
        this.token = token;
        return self();
    }

    T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    T setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
        return self();
    }

    T setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return self();
    }

    T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    T setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return self();
    }
}
