package com.apptimize;

/**
 * RequestBuilder is a basic builder with no extra settings
 *
 * @param <T> extended class
 */
public abstract class RequestBuilder<T extends RequestBuilder<T>> extends PayloadBuilder<T, EmptyPayload> {

    public RequestBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    public EmptyPayload build() {
        return new EmptyPayload(this);
    }
}
