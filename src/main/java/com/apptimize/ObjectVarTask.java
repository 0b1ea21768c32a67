/*
 * Looks up the variable named by the getter's apptimizeVar in the config store and publishes it
 * through the shared reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ObjectVarTask extends Counter {
    final ObjectVarGetter getter;
    final AtomicReference<Object> value;

    ObjectVarTask(ObjectVarGetter getter, AtomicReference<Object> value) {
        this.getter = getter;
        this.value = value;
    }

    @Override
    public void run() {
        Object found = Apptimize.configStore.getVariableValue(getter.apptimizeVar.getName());
        // A null result leaves the reference unchanged, so whatever default it already held stays
        // in place.
        if (found != null) {
            value.set(found);
        }
    }
}
