/*
 * Gathers custom settings keyed by name and wraps them in a ConfigIndex: call create, then add
 * each setting, then build.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects what ConfigIndexer finds into a ConfigIndex.
 */
class StoreBuilder {
    private final Map<String, CustomSetting> settings = new HashMap<String, CustomSetting>();

    private StoreBuilder() {
    }

    static StoreBuilder create() {
        return new StoreBuilder();
    }

    void add(CustomSetting setting) {
        // A later setting with the same name replaces the earlier one.
        settings.put(setting.getName(), setting);
    }

    ConfigIndex build() {
        return new ConfigIndex(settings);
    }
}
