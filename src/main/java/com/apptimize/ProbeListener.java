package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hooked on HookProbe: marks that the probe call was caught.
 */
final class ProbeListener extends HookListener {
    @Override
    public void onInvoke(Method method, Object receiver, Object[] args) {
        MethodHooks.stackRequested = true;
        MethodHooks.verifying = true;
    }
}
