/*
 * Each operation looks up a public method by name and parameter types on the hook class and
 * invokes it with a null receiver. The call method handles every lookup and invocation, so a
 * missing method or a thrown exception is reported through the SDK context's reporter and becomes
 * null.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The hook library's class, loaded from its jar, driven by reflection as MethodHooks' HookHandler.
 */
class ValueConverter implements HookHandler {
    static final String LOG_TAG = ValueConverter.class.getSimpleName();

    private final Class<?> hookClass;
    private final SdkContext sdkContext;

    ValueConverter(Class<?> hookClass, SdkContext sdkContext) {
        this.hookClass = hookClass;
        this.sdkContext = sdkContext;
    }

    /**
     * Because the receiver is null, only static methods of the hook class can be called
     * successfully.
     */
    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            return hookClass.getMethod(name, types).invoke(null, args);
        } catch (Exception e) {
            // Errors are reported, not rethrown, so callers cannot tell a failed call from a null
            // result.
            sdkContext.getReporter().reportError(LOG_TAG, name, Logger.stackTraceOf(e));
            return null;
        }
    }

    private boolean callBoolean(String name, Class<?>[] types, Object... args) {
        // Equality with Boolean.TRUE gives false for null, so any failed call reads as false.
        return Boolean.TRUE.equals(call(name, types, args));
    }

    // ForegroundTask's call; what the hook library does with it is outside code not held here.
    static void updateForeground(ValueConverter converter, boolean foreground) {
    }

    boolean usesLegacyLayout() {
        return callBoolean("usesLegacyLayout", new Class<?>[0]);
    }

    @Override
    public void hook(Method method, int valueCount, boolean removeStack) {
        call("hook", new Class<?>[]{Method.class, int.class, boolean.class}, method, valueCount, removeStack);
    }

    @Override
    public void unhook(Method method) {
        call("unhook", new Class<?>[]{Method.class}, method);
    }

    @Override
    public boolean start(Context context, boolean timeCrashOk) {
        return callBoolean("start", new Class<?>[]{Context.class, boolean.class}, context, timeCrashOk);
    }

    @Override
    public boolean verify() {
        return callBoolean("verify", new Class<?>[0]);
    }

    @Override
    public boolean isActive() {
        return callBoolean("isActive", new Class<?>[0]);
    }

    @Override
    public void release() {
        call("release", new Class<?>[0]);
    }

    @Override
    public String getLabelSuffix() {
        // A non-String result would throw ClassCastException here, outside the catch in call.
        return (String) call("getLabelSuffix", new Class<?>[0]);
    }
}
