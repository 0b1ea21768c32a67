package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on one setter of a property: hands the app's call to the property registry.
 */
class PropertyHook extends HookListener {
    private final PropertyReader reader;
    private final PropertyKey<?, ?, ?> key;

    PropertyHook(PropertyReader reader, PropertyKey<?, ?, ?> key) {
        this.reader = reader;
        this.key = key;
    }

    @Override
    public void onInvoke(Method method, Object receiver, Object[] args) {
        reader.onSetterInvoked(key, receiver, method);
    }
}
