/*
 * A PayloadFactory whose self() returns this, so chained builder calls keep this concrete type.
 */
package com.apptimize;

class ListPayloadFactory extends PayloadFactory<ListPayloadFactory> {
    protected ListPayloadFactory(PayloadTypes types) {
        super(types);
    }

    @Override
    protected ListPayloadFactory self() {
        return this;
    }
}
