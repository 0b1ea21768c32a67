/*
 * An identity Converter: both type getters return the one class given to forType, and toSource and
 * toTarget return their argument unchanged, null included, so no conversion or check happens here.
 */
package com.apptimize;

/**
 * A value that is the same in JSON and on the view.
 */
class PassThroughConverter<T> implements Converter<T, T> {
    private final Class<T> type;

    private PassThroughConverter(Class<T> type) {
        this.type = type;
    }

    static <T> PassThroughConverter<T> forType(Class<T> type) {
        return new PassThroughConverter<T>(type);
    }

    @Override
    public Class<T> sourceType() {
        return type;
    }

    @Override
    public Class<T> targetType() {
        return type;
    }

    @Override
    public T toSource(T value) {
        return value;
    }

    @Override
    public T toTarget(T value) {
        return value;
    }
}
