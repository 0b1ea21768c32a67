package com.apptimize;

/**
 * Opens (and creates) the event database off the caller's thread.
 */
class InitTask extends Counter {
    final StorageHelper helper;

    InitTask(StorageHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.openDatabase();
    }
}
