/*
 * Builds an experiments payload from a list-filter builder and writes it as JSON. The constructor
 * takes the builder's page size, enabled ids and entries, and writeJson emits them, keeping only
 * entries with both bounds set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExperimentEvent extends ActionPayload {
    
    // Reverses the XOR applied to ARRAY_KEY.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        // Each character is XORed with one of five fixed keys chosen by its index mod 5; an empty
        // input yields an interned empty string.
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    private final Set<Long> enabledIds;
    private final int version;
    private final List<ListEntry> entries;
    private static final String ARRAY_KEY = decode("");

    public static ListFilterBuilder<?> create() {
        return new NumberFilterBuilder(PayloadTypes.EXPERIMENTS);
    }

    protected ExperimentEvent(ListFilterBuilder<?> builder) {
        super(builder);
        // The ids are copied into an unmodifiable set and the entries into a new list, so later
        // changes to the builder's collections do not reach this event.
        this.version = ListFilterBuilder.pageSizeOf(builder);
        this.enabledIds = Collections.unmodifiableSet(new HashSet<Long>(ListFilterBuilder.idsOf(builder)));
        this.entries = new ArrayList<ListEntry>(ListFilterBuilder.entriesOf(builder));
    }

    @Override
    protected void writeJson(JSONObject target) throws JSONException {
        final boolean debug = ActionPayload.flag;
        target.put("", version);
        target.put("", new JSONArray(enabledIds));

        final JSONArray entries = new JSONArray();
        for (final ListEntry e: this.entries) {
            // An entry is written only when neither its start nor its end equals -1.
            if (e.getStart() != -1L && e.getEnd() != -1L) {
                entries.put(e.toJson());
            }
            if (debug) {
                break;
            }
        }
        // The array is left out entirely when no entry qualified, for example when every entry has
        // an end of -1.
        if (entries.length() > 0) {
            target.put(ARRAY_KEY, entries);
        }
    }

}
