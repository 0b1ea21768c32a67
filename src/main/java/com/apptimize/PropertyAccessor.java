package com.apptimize;

import java.lang.reflect.Method;

public interface PropertyAccessor<T, V> {
    Class<V> getValueClass();

    Method getMethod() throws NoSuchMethodException;

    void setValue(V value, T instance);

    T getValue(V instance);
}
