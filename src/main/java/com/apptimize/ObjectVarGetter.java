/*
 * Reads the value of an ApptimizeVar by running ObjectVarTask through runAndWait, with the result
 * reference seeded by the caller's default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVarGetter extends BreakFlags {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    ObjectVarGetter(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions apptimizeOptions) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = apptimizeOptions;
    }

    @Override
    public Object compute() {
        // Seeded with defaultValue, so the default is returned whenever the task leaves the
        // reference unchanged.
        final AtomicReference<Object> value = new AtomicReference(this.defaultValue);
        Apptimize.H.getRuntime().runAndWait(new ObjectVarTask(this, value));
        return value.get();
    }
}
