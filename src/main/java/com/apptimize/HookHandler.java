package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The installed hook library, as MethodHooks drives it.
 */
interface HookHandler {
    void hook(Method method, int valueCount, boolean removeStack);

    void unhook(Method method);

    boolean start(Context context, boolean timeCrashOk);

    boolean verify();

    boolean isActive();

    void release();

    String getLabelSuffix();
}
