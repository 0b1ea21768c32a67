package com.apptimize;

import java.lang.reflect.Method;

/**
 * Replaces the value a hooked method returns.
 */
interface MethodOverride {
    Object apply(Method method, Object target, Object returnValue);
}
