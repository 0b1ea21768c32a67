package com.apptimize;

import java.lang.reflect.Method;

/**
 * Finds a declared method in a class or its superclasses.
 */
class ReflectionUtils {
    /**
     * Walks superclasses only, not interfaces. The most derived declaration wins, and parameter
     * types must match exactly. Failure reports just the name.
     */
    static Method findMethod(Class<?> cls, String name, Class<?>... params) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                // Lets private and protected methods be invoked.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }
}
