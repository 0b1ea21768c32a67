/*
 * Provides one environment's event database: a StorageHelper built once in the constructor, which
 * getDatabase returns on every call.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

class DataStoreImpl implements DataStore {
    private final StorageHelper helper;

    DataStoreImpl(Context context, Environment environment, ThreadPoolExecutor executor) {
        this.helper = new StorageHelper(context, environment, executor);
    }

    @Override
    public StoreProvider getDatabase() {
        return helper;
    }
}
