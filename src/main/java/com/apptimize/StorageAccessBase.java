package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

/**
 * One transaction on the event database: commit marks it successful, release ends it.
 */
abstract class StorageAccessBase {
    final SQLiteDatabase handle;
    private final StorageHelper helper;

    StorageAccessBase(StorageHelper helper) {
        this.helper = helper;
        this.handle = helper.openDatabase();
        // The transaction starts on construction, so every instance must reach release().
        handle.beginTransaction();
    }

    public void commit() {
        handle.setTransactionSuccessful();
    }

    public int count() {
        return helper.countRows(handle);
    }

    public void release() {
        // Without an earlier commit(), ending the transaction rolls back its changes.
        handle.endTransaction();
    }
}
