/*
 * Holds the services of one running SDK. The constructor receives three parts, the object builds
 * its task queue, event bus and timer factory itself, and app info, the event recorder and config
 * are set after construction. getServices and getSession both return the object itself, so one
 * instance serves as the service registry and as the session, and getId identifies that session.
 */
package com.apptimize;

/**
 * The parts of one running SDK, as CoreFactory builds them.
 */
class SdkContext {
    private final EventDispatcher reporter;
    private final SdkSettings settings;
    private final ApptimizeCore dispatcher;
    /**
     * Created with the context, so every SdkContext has its own queue, bus and timer factory.
     */
    private final TaskQueue runtime = new TaskQueue();
    private final EventBus eventBus = new EventBus();
    private final TimerFactory timerFactory = new TimerFactory();
    private AppInfo appInfo;
    /**
     * Volatile, so a recorder set on one thread is seen by reads on other threads; it stays null
     * until setEventRecorder is called.
     */
    private volatile EventRecorder eventRecorder;
    /**
     * nextInt(Integer.MAX_VALUE) gives a value from 0 up to Integer.MAX_VALUE minus 1, so the
     * session id is never negative; it is chosen once per context.
     */
    private final int sessionId = new java.util.Random().nextInt(Integer.MAX_VALUE);
    private volatile StateCheck config;

    SdkContext(EventDispatcher reporter, SdkSettings settings, ApptimizeCore dispatcher) {
        this.reporter = reporter;
        this.settings = settings;
        this.dispatcher = dispatcher;
    }

    EventDispatcher getReporter() {
        return reporter;
    }

    SdkSettings getSettings() {
        return settings;
    }

    ApptimizeCore getDispatcher() {
        return dispatcher;
    }

    SdkContext getServices() {
        return this;
    }

    /** This run of the SDK is one session. */
    SdkContext getSession() {
        return this;
    }

    int getId() {
        return sessionId;
    }

    TaskQueue getRuntime() {
        return runtime;
    }

    EventBus getEventBus() {
        return eventBus;
    }

    TimerFactory getTimerFactory() {
        return timerFactory;
    }

    AppInfo getAppInfo() {
        return appInfo;
    }

    void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    EventRecorder getEventRecorder() {
        return eventRecorder;
    }

    void setEventRecorder(EventRecorder eventRecorder) {
        this.eventRecorder = eventRecorder;
    }

    StateCheck getConfig() {
        return config;
    }

    void setConfig(StateCheck config) {
        this.config = config;
    }
}
