/*
 * A Counter whose run reads the install id from the shared config store and publishes it through
 * the atomic holder.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringFetchTask extends Counter {
    final StringFetcher fetcher;
    final AtomicReference<String> holder;

    StringFetchTask(StringFetcher fetcher, AtomicReference<String> holder) {
        this.fetcher = fetcher;
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.set(Apptimize.configStore.getInstallId());
    }
}
