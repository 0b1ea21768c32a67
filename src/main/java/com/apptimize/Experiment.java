/*
 * Binds a reflected method and its target object under a key, and registers the binding with the
 * core when a core is given. send and track log a call through the core with a 64-bit value hash,
 * and apply invokes the method reflectively, logging any failure instead of throwing.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A method bound under a key: a call sent through it is logged through {@link ApptimizeCore} and
 * replayed on the method in every process of the app.
 */
class Experiment {
    private static final String LOG_TAG = Experiment.class.getSimpleName();

    /**
     * What runs when the service process receives a call for this handler.
     */
    static class Callbacks {
        private final List<Runnable> callbacks = new ArrayList<Runnable>();

        synchronized void add(Runnable callback) {
            callbacks.add(callback);
        }

        /**
         * Copies the list under the lock and runs the copy outside it, so a callback that calls
         * add doesn't disturb the running loop, and other threads can still add while callbacks
         * run.
         */
        void fire() {
            List<Runnable> current;
            synchronized (this) {
                current = new ArrayList<Runnable>(callbacks);
            }
            for (Runnable callback : current) {
                callback.run();
            }
        }
    }

    final ApptimizeCore core;
    final String key;
    final Object target;
    final Method method;
    private final Callbacks callbacks = new Callbacks();

    Experiment(ApptimizeCore core, String key, Object target, Method method) {
        this.core = core;
        this.key = key;
        this.target = target;
        this.method = method;
        // Without a core the method is neither made accessible nor registered, and send does
        // nothing.
        if (core != null) {
            method.setAccessible(true);
            core.registerHandler(key, this);
        }
    }

    /**
     * High 32 bits come from the method's generic signature and low 32 from the name plus the deep
     * argument text; the mask keeps a negative low hash, such as -1, from sign-extending and
     * flipping every high bit.
     */
    long getValueHash(String methodName, Object[] args) {
        return ((long) method.toGenericString().hashCode() << 32)
                ^ ((methodName + Arrays.deepToString(args)).hashCode() & 0xffffffffL);
    }

    Callbacks getCallbacks() {
        return callbacks;
    }

    void send(Object... args) {
        if (core != null) {
            core.logEvent(key, method.getName(), getValueHash(method.getName(), args), args);
        }
    }

    /**
     * Unlike send, this needs a non-null core.
     */
    void track(String name, long valueHash, Object[] args) {
        core.logEvent(key, name, valueHash, args);
    }

    void apply(Object[] args) {
        try {
            method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            Logger.logErrorThrowable(LOG_TAG, key, e);
        }
    }
}
