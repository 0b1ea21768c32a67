package com.apptimize;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's ListenerRegistry: registered with the Application, it hands each activity callback to its
 * lifecycle listeners, and keeps the sinks of hooked calls.
 */
class ListenerHolder implements ListenerRegistry {
    /**
     * Copy-on-write lists let dispatch iterate while others register, without locking.
     */
    final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();
    final List<ListenerSink> sinks = new CopyOnWriteArrayList<ListenerSink>();

    ListenerHolder(Application application, ClassLoader classLoader, StoreLock lock) {
        // Registered once per holder, so each holder made adds another dispatcher to the
        // Application.
        application.registerActivityLifecycleCallbacks(new ActivityDispatcher(this, null));
    }

    @Override
    public void addListener(ListenerSink listener) {
        sinks.add(listener);
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        listeners.add(listener);
    }
}
