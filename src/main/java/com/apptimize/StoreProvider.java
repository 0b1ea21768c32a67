package com.apptimize;

/**
 * Opens sessions on the event database.
 */
interface StoreProvider {
    void recreate();

    Session createStore();

    EventWriter createAdapter();
}
