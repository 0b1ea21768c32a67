/*
 * Captures one hooked call's method, receiver, arguments and return value, so that compute can
 * hand them to MethodHooks.dispatchHooked later.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * One hooked call, handed to MethodHooks' dispatch.
 */
class HookDispatchTask extends BreakFlags<Object> {
    private final Method method;
    private final Object target;
    private final Object[] args;
    private final Object returnValue;

    HookDispatchTask(Method method, Object target, Object[] args, Object returnValue) {
        this.method = method;
        this.target = target;
        this.args = args;
        this.returnValue = returnValue;
    }

    /**
     * The argument order differs from the constructor's: target, method, return value, then args.
     */
    @Override
    public Object compute() {
        return MethodHooks.dispatchHooked(target, method, returnValue, args);
    }
}
