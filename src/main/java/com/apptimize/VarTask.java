/*
 * A Counter that registers the getter's variable with the shared config store and puts whatever
 * registerVar returns into the holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VarTask extends Counter {
    final VarGetter getter;
    final AtomicReference<ApptimizeVar> holder;

    VarTask(VarGetter getter, AtomicReference<ApptimizeVar> holder) {
        this.getter = getter;
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.set(Apptimize.configStore.registerVar(getter.apptimizeVar));
    }
}
