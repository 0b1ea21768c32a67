package com.apptimize;

import java.lang.reflect.Method;

/**
 * Receives the calls of a hooked method; MethodHooks hands each call to {@link #onCall}.
 */
public abstract class HookListener {
    static int counter = 0;
    static boolean halted = false;

    /**
     * Drops the return value; subclasses see only the method, receiver and args.
     */
    void onCall(Method method, Object target, Object[] args, Object returnValue) {
        onInvoke(method, target, args);
    }

    public abstract void onInvoke(Method method, Object receiver, Object[] args);
}
