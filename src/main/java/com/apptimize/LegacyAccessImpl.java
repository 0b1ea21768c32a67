/*
 * Adapts a StorageHelper to key-value storage and EventWriter. Each method forwards exactly one
 * call to the helper, together with the handle inherited from StorageAccessBase. The helper is
 * passed to the base constructor and also kept here for these forwarding calls.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class LegacyAccessImpl extends StorageAccessBase implements EventWriter {
    final StorageHelper storageHelper;

    public LegacyAccessImpl(StorageHelper writer) {
        super(writer);
        this.storageHelper = writer;
    }

    @Override
    public void putValue(String key, String value) {
        storageHelper.insertPair(handle, key, value);
    }

    @Override
    public void deleteValue(String key) {
        storageHelper.deleteKey(handle, key);
    }

    @Override
    public void writeActions(List<ActionPayload> actions) {
        storageHelper.insertRecords(handle, actions);
    }

    @Override
    public void deleteSent(List<JSONObject> sent) {
        storageHelper.deleteRecords(handle, sent);
    }
}
