/*
 * Keeps user attributes in one map per namespace, each created on first add. add merges into that
 * map and reports whether any value changed. getAll and getFor flatten the accepted namespaces
 * into a fresh map through getFiltered. reset drops a namespace's map.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The user attributes of each namespace.
 */
class AttributeStore {
    private final Map<Namespace, Map<String, Object>> values = new EnumMap<Namespace, Map<String, Object>>(Namespace.class);

    /** Adds the attributes; true if a value changed. */
    boolean add(Namespace namespace, Map<String, Object> attributes) {
        Map<String, Object> current = values.get(namespace);
        if (current == null) {
            current = new HashMap<String, Object>();
            // An empty attributes map still creates the namespace's map and returns false.
            values.put(namespace, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object old = current.put(entry.getKey(), entry.getValue());
            // The |= keeps changed true once any put replaced a value that equalsNullSafe deems
            // different. Later equal entries cannot turn it back to false.
            changed |= !ValueComparator2.equalsNullSafe(old, entry.getValue());
        }
        return changed;
    }

    Object get(Namespace namespace, String key) {
        Map<String, Object> current = values.get(namespace);
        return current == null ? null : current.get(key);
    }

    Map<String, Object> getAll() {
        return getFiltered(namespace -> true);
    }

    Map<String, Object> getFor(Namespace namespace) {
        return getFiltered(namespace::equals);
    }

    Map<String, Object> getFiltered(EventFilter filter) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<Namespace, Map<String, Object>> entry : values.entrySet()) {
            if (filter.accept(entry.getKey())) {
                // An EnumMap iterates in enum order. When two accepted namespaces hold the same
                // key, the value from the later namespace wins.
                result.putAll(entry.getValue());
            }
        }
        return result;
    }

    void reset(Namespace namespace) {
        // The map is removed rather than cleared, so get returns null until the next add creates a
        // new map.
        values.remove(namespace);
    }
}
