package com.apptimize;

/**
 * Two converters one after the other: JSON (S) to M by the first, M to the view's T by the second.
 */
class ConverterChain<S, M, T> implements Converter<S, T> {
    private final Converter<S, M> first;
    private final Converter<M, T> second;

    private ConverterChain(Converter<S, M> first, Converter<M, T> second) {
        this.first = first;
        this.second = second;
    }

    static <S, M, T> ConverterChain<S, M, T> of(Converter<S, M> first, Converter<M, T> second) {
        return new ConverterChain<S, M, T>(first, second);
    }

    @Override
    public Class<S> sourceType() {
        return first.sourceType();
    }

    @Override
    public Class<T> targetType() {
        return second.targetType();
    }

    @Override
    public S toSource(T value) {
        // Backwards in reverse order: second turns T into M, then first turns M into S.
        return first.toSource(second.toSource(value));
    }

    @Override
    public T toTarget(S value) throws BindingException {
        // First, then second; a BindingException from either ends the conversion.
        return second.toTarget(first.toTarget(value));
    }
}
