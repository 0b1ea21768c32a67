package com.apptimize;

/**
 * The event database of one environment.
 */
interface DataStore {
    StoreProvider getDatabase();
}
