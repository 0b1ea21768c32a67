/*
 * Concrete RequestBuilder whose self() returns this, so inherited setters chain with this type.
 */
package com.apptimize;

public class ExtendedRequestBuilder extends RequestBuilder<ExtendedRequestBuilder> {

    protected ExtendedRequestBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    public ExtendedRequestBuilder self() {
        return this;
    }
}
