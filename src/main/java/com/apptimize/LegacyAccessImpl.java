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
    public void recordEvent(String id, String metricId) {
        storageHelper.insertPair(handle, id, metricId);
    }

    @Override
    public void recordMetric(String metricId) {
        storageHelper.deleteKey(handle, metricId);
    }

    @Override
    public void writeActions(List<ActionPayload> actions) {
        storageHelper.insertRecords(handle, actions);
    }

    @Override
    public void writePayloads(List<JSONObject> eventPayloads) {
        storageHelper.deleteRecords(handle, eventPayloads);
    }
}
