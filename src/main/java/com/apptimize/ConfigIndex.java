package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A config's custom settings by name, built once by StoreBuilder.
 */
class ConfigIndex {
    private final Map<String, CustomSetting> settings;

    ConfigIndex(Map<String, CustomSetting> settings) {
        // Copied then wrapped, so later changes to the given map don't show here.
        this.settings = Collections.unmodifiableMap(new HashMap<String, CustomSetting>(settings));
    }

    CustomSetting get(String name) {
        return settings.get(name);
    }
}
