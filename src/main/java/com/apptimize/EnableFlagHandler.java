/*
 * Hook listener that, on any intercepted call, sets the shared MethodHooks.found flag.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class EnableFlagHandler extends HookListener {
    @Override
    public void onInvoke(final Method method, final Object receiver, final Object[] args) {
        MethodHooks.found = true;
    }
}
