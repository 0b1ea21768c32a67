/*
 * Holds the maps that conditions read from, plus an account id and a sequence number. A null map
 * is replaced by an empty one, so readers never check for null. Values are merged only when
 * valueLookup is called. Each with* method builds a new instance through the constructor, so the
 * null replacement and the KeySettings wrapping run again for every copy.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What conditions are evaluated against: the user's values, URL placeholders and key formats, the account id.
 * Immutable; the with* methods return a changed copy.
 */
class LoadOptions {
    private final Map<String, Object> values;
    private final Map<String, Object> placeholders;
    private final KeySettings keySettings;
    private final Map<String, Object> assignments;
    private final Map<String, Object> storedValues;
    private final int accountId;
    private final int sequenceNumber;

    LoadOptions(Map<String, Object> values, Map<String, Object> placeholders, Map<String, String> keyFormats,
                Map<String, Object> assignments, Map<String, Object> storedValues, int accountId, int sequenceNumber) {
        this.values = values != null ? values : Collections.<String, Object>emptyMap();
        this.placeholders = placeholders != null ? placeholders : Collections.<String, Object>emptyMap();
        this.keySettings = new KeySettings(keyFormats != null ? keyFormats : Collections.<String, String>emptyMap());
        this.assignments = assignments != null ? assignments : Collections.<String, Object>emptyMap();
        this.storedValues = storedValues != null ? storedValues : Collections.<String, Object>emptyMap();
        this.accountId = accountId;
        this.sequenceNumber = sequenceNumber;
    }

    int accountId() {
        return accountId;
    }

    KeySettings keySettings() {
        return keySettings;
    }

    Map<String, Object> placeholders() {
        return placeholders;
    }

    /** Looks a key up in the user's values, then the stored values, then the assignments. */
    ValueLookup valueLookup() {
        // The putAll order sets precedence, because a later map overwrites equal keys from an
        // earlier one. Example: assignments {a:1}, storedValues {a:2} and values {} give get("a")
        // = 2. The merge is made once per call into its own HashMap, so a returned lookup keeps
        // the contents it had at that moment.
        final Map<String, Object> all = new HashMap<String, Object>(assignments);
        all.putAll(storedValues);
        all.putAll(values);
        return new ValueLookup() {
            @Override
            public Object get(String key) {
                return all.get(key);
            }

            @Override
            public boolean hasKey(String key) {
                // hasKey is separate from get because a key can map to null: containsKey tells a
                // present null apart from an absent key, which KeyOperand relies on.
                return all.containsKey(key);
            }
        };
    }

    LoadOptions withSequenceNumber(int number) {
        // Handing keySettings.keyFormats back to the constructor wraps the same format map in a
        // new KeySettings.
        return new LoadOptions(values, placeholders, keySettings.keyFormats, assignments, storedValues, accountId, number);
    }

    LoadOptions withAssignments(Map<String, Object> newAssignments) {
        return new LoadOptions(values, placeholders, keySettings.keyFormats, newAssignments, storedValues, accountId, sequenceNumber);
    }

    LoadOptions withStoredValues(Map<String, Object> newStoredValues) {
        return new LoadOptions(values, placeholders, keySettings.keyFormats, assignments, newStoredValues, accountId, sequenceNumber);
    }

    /** The URL formats of remote keys, by key name. */
    static final class KeySettings {
        private final Map<String, String> keyFormats;

        KeySettings(Map<String, String> keyFormats) {
            this.keyFormats = keyFormats;
        }

        Map<String, String> keyFormats() {
            return keyFormats;
        }
    }
}
