/*
 * Computes the value of the named attribute by running an AttributeValueTask, given this fetcher
 * and a holder, on the core provider's executor. It returns whatever the task stored in the
 * holder, or null if the task stored nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeValueFetcher extends BreakFlags<Object> {
    final String attributeName;

    AttributeValueFetcher(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public Object compute() {
        final AtomicReference<Object> holder = new AtomicReference<Object>();
        Apptimize.coreProvider.getExecutor().execute(new AttributeValueTask(this, holder));
        // We know that the executor executes synchronously
        return holder.get();
    }
}
