/*
 * Reads the string variable named varName by running StringVarValueTask through runAndWait, with
 * the reference seeded by defaultValue.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVarValueGetter extends BreakFlags<String> {
    final String defaultValue;
    final ApptimizeOptions options;
    final String varName;

    StringVarValueGetter(String defaultValue, String varName, ApptimizeOptions apptimizeOptions) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = apptimizeOptions;
    }

    @Override
    public String compute() {
        // The default survives whenever the task does not overwrite the reference.
        final AtomicReference<String> value = new AtomicReference(this.defaultValue);
        Apptimize.H.getRuntime().runAndWait(new StringVarValueTask(this, value));
        return value.get();
    }
}
