package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the {@link Experiment} handler that binds a method of the target under a key.
 */
class LoaderFactory {
    private final Object target;
    private String key;
    private Method method;

    LoaderFactory(Object target) {
        this.target = target;
    }

    /**
     * Returns this so that bind can be chained into build. Binding again replaces the key and the
     * method.
     */
    LoaderFactory bind(String key, Method method) {
        this.key = key;
        this.method = method;
        return this;
    }

    Experiment build(ApptimizeCore core) {
        // Uses the key and method of the last bind. Both are null if bind was never called.
        return new Experiment(core, key, target, method);
    }

    /** A handler of the target that no method is bound to: no process replays what it sends. */
    Experiment create(SdkSettings settings) {
        return new Experiment(null, key, target, method);
    }
}
