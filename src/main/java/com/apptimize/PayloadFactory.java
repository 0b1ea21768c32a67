/*
 * Builder for list events: on top of the shared fields it keeps a list of ActionList items, and
 * build passes the whole builder to the ListPayload constructor.
 */
package com.apptimize;

import java.util.List;

/**
 * Builds a list event.
 */
abstract class PayloadFactory<T extends PayloadFactory<T>> extends PayloadBuilder<T, ListPayload> {
    private List<ActionList> items;

    PayloadFactory(PayloadTypes type) {
        super(type);
    }

    T setItems(List<ActionList> items) {
        this.items = items;
        return self();
    }

    @Override
    public ListPayload build() {
        return new ListPayload(this);
    }

    static List<ActionList> getItems(PayloadFactory<?> factory) {
        return factory.items;
    }
}
