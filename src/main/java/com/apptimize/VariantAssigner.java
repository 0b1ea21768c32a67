package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the config's custom settings into values that conditions can look up by name.
 */
class VariantAssigner {
    private Map<String, Object> assignments = new HashMap<String, Object>();

    synchronized void assign(List<CustomSetting> settings, LoadOptions options) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (CustomSetting setting : settings) {
            values.put(setting.getName(), setting.getValue());
        }
        // A new map replaces the old one whole; for a repeated name, the later setting wins.
        assignments = values;
    }

    synchronized Map<String, Object> getAssignments() {
        // This class never changes the returned map afterwards, because assign swaps in a new one.
        return assignments;
    }
}
