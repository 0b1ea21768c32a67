package com.apptimize;

/**
 * The parts of one running SDK, as CoreFactory builds them.
 */
class SdkContext {
    private final EventDispatcher reporter;
    private final SdkSettings settings;
    private final ApptimizeCore dispatcher;
    private final TaskQueue runtime = new TaskQueue();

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

    TaskQueue getRuntime() {
        return runtime;
    }
}
