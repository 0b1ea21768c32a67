/*
 * Contract for getting and setting a value of type T on a V instance, exposing its reflective
 * Method.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface PropertyAccessor<T, V> {
    Class<V> getValueClass();

    Method getMethod() throws NoSuchMethodException;

    void setValue(V instance, T value);

    T getValue(V instance);
}
