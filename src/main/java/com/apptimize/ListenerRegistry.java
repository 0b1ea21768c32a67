/*
 * Registration interface that accepts listener sinks and, separately, lifecycle listeners.
 */
package com.apptimize;

public interface ListenerRegistry {
    void addListener(ListenerSink listener);
    void addLifecycleListener(LifecycleListener listener);
}
