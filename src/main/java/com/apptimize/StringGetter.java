/*
 * Obtains a string by running StringTask through runAndWait; null comes back if the task stores
 * nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringGetter extends BreakFlags<String> {
    @Override
    public String compute() {
        final AtomicReference<String> infoRef = new AtomicReference(null);
        Apptimize.H.getRuntime().runAndWait(new StringTask(this, infoRef));
        return infoRef.get();
    }
}
