package com.apptimize;

/**
 * Converts a value between its JSON form (source) and its view form (target).
 */
interface Converter<S, T> {
    Class<S> sourceType();

    Class<T> targetType();

    S toSource(T value);

    /**
     * Only this direction can reject a value, with BindingException.
     */
    T toTarget(S value) throws BindingException;
}
