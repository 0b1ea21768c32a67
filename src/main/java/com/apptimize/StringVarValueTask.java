/*
 * A Counter that looks up the named variable in the shared config store and keeps its value only
 * when it is a String.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringVarValueTask extends Counter {
    final StringVarValueGetter getter;
    final AtomicReference<String> value;

    StringVarValueTask(StringVarValueGetter getter, AtomicReference<String> value) {
        this.getter = getter;
        this.value = value;
    }

    @Override
    public void run() {
        Object found = Apptimize.configStore.getVariableValue(getter.varName);
        if (found instanceof String) {
            // Any other type, or null, leaves the reference as it was.
            value.set((String) found);
        }
    }
}
