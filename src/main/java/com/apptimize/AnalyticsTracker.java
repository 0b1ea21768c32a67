package com.apptimize;

import java.util.Map;

/**
 * An analytics library the app may bundle, to which the SDK mirrors the events the app tracks.
 */
interface AnalyticsTracker {
    String getName();

    boolean isAvailable();

    /**
     * Values arrive as strings; track(double) passes its value through String.valueOf.
     */
    void trackEvent(String eventName, Map<String, String> properties);

    void trackEventWithArgs(String eventName, String[] args);
}
