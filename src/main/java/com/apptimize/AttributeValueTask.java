/*
 * A Counter task that reads one user attribute, named by its fetcher, from the shared config store
 * and leaves the value in the holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class AttributeValueTask extends Counter {
    final AttributeValueFetcher fetcher;
    final AtomicReference<Object> holder;

    AttributeValueTask(AttributeValueFetcher fetcher, AtomicReference<Object> holder) {
        this.fetcher = fetcher;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Sets the holder even to null, replacing any earlier value.
        holder.set(Apptimize.configStore.getUserAttribute(fetcher.attributeName));
    }
}
