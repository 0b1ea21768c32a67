/*
 * A Counter whose run reads the user id from the shared config store and stores it in the atomic
 * holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringTask extends Counter {
    final StringGetter getter;
    final AtomicReference<String> holder;

    StringTask(StringGetter getter, AtomicReference<String> holder) {
        this.getter = getter;
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.set(Apptimize.configStore.getUserId());
    }
}
