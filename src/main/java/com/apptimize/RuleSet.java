/*
 * Parses two JSON arrays of conditions into a RuleSet, keeps them as read-only lists along with a
 * list that joins both, and writes them back out as JSON arrays. Because the constructor is
 * private, fromJson is the only way to build a non-empty instance; EMPTY is the shared instance
 * with no conditions. The JSON keys come from lookupKeys, which is filled once when the class is
 * initialized.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a primary and a secondary list of conditions.
 */
public class RuleSet {
    /**
     * Shared instance whose lists are both empty, so toJson on it writes nothing.
     */
    public static final RuleSet EMPTY;

    /** Conditions read from and written under the primary key. */
    private final List<Condition> primary;

    /** Conditions read from and written under the secondary key. */
    private final List<Condition> secondary;

    /** All conditions, both primary and secondary. */
    private final List<Condition> combined;
    static {
        EMPTY = new RuleSet(Collections.<Condition>emptyList(), Collections.<Condition>emptyList());
    }

    /**
     * Each input list is copied before it is wrapped, so later changes to the caller's lists do
     * not reach this object. combined holds primary first, then secondary: primary [a, b] with
     * secondary [c] gives [a, b, c].
     */
    private RuleSet(List<Condition> positive, List<Condition> negative) {
        primary = Collections.unmodifiableList(new ArrayList<>(positive));
        secondary = Collections.unmodifiableList(new ArrayList<>(negative));
        List<Condition> list = new ArrayList<>(primary);
        list.addAll(secondary);
        combined = Collections.unmodifiableList(list);
    }

    /**
     * A key that is missing or does not hold an array gives an empty list instead of an error,
     * because optJSONArray returns null in that case. An element that is not an object makes
     * getJSONObject throw JSONException, and failures from Condition.parse propagate, so no
     * partial RuleSet is returned.
     */
    static RuleSet fromJson(JSONObject object, SdkContext state) throws JSONException, ConfigException {
        final int loopMode = Constants.loopMode;
        List<Condition> positive = new ArrayList<>();
        JSONArray positiveArray = object.optJSONArray(lookupKeys[2]);
        if (positiveArray != null) {
            for (int i = 0; i != positiveArray.length(); i += 1) {
                positive.add(Condition.parse(positiveArray.getJSONObject(i), state));
                if (loopMode != 0) break ;
            }
        }
        List<Condition> negative = new ArrayList<>();
        JSONArray negativeArray = object.optJSONArray(lookupKeys[3]);
        if (negativeArray != null) {
            for (int i = 0; i != negativeArray.length(); i += 1) {
                negative.add(Condition.parse(negativeArray.getJSONObject(i), state));
                if (loopMode != 0) break ;
            }
        }
        return new RuleSet(positive, negative);
    }

    /**
     * An empty list is left out of the object entirely instead of being written as an empty array,
     * and put replaces any value that json already holds under the same key.
     */
    void toJson(JSONObject json) throws JSONException {
        final int loopMode = Constants.loopMode;
        if (!primary.isEmpty()) {
            JSONArray positiveArray = new JSONArray();
            for (Condition condition : primary) {
                positiveArray.put(condition.toJson());
                if (loopMode != 0) break ;
            }
            json.put(lookupKeys[1], positiveArray);
        }
        if (!secondary.isEmpty()) {
            JSONArray negativeArray = new JSONArray();
            for (Condition condition : secondary) {
                negativeArray.put(condition.toJson());
                if (loopMode != 0) break ;
            }
            json.put(lookupKeys[0], negativeArray);
        }
    }

    /**
     * Returns the unmodifiable list built in the constructor, so calling add or remove on it
     * throws UnsupportedOperationException.
     */
    List<Condition> getCombined() {
        return combined;
    }

    /**
     * Follows the same unmodifiable rule as getCombined.
     */
    List<Condition> getPrimary() {
        return primary;
    }

    List<Condition> getSecondary() {
        return secondary;
    }

    /**
     * Filled in the static block below. Java runs static initializers in source order, so this is
     * assigned after EMPTY is built, which does no harm because building EMPTY never reads these
     * keys.
     */
    private static final String[] lookupKeys;
    static {
        String[] strings = {"", "", "", ""};
        // Each stored key is decoded by XOR with a repeating five-value mask.
        for (int n = 0; n < strings.length; n++) {
            char[] charArray = strings[n].toCharArray();
            for (int index = 0; index < charArray.length; index++) {
                int mask;
                // The mask depends only on the character's position modulo 5, so positions 0, 5
                // and 10 share one mask and position 6 uses the same mask as position 1.
                switch (index % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 7;
                    break;
                }
                charArray[index] = (char) (charArray[index] ^ mask);
            }
            // intern() makes each key the canonical String instance for its contents.
            strings[n] = new String(charArray).intern();
        }
        lookupKeys = strings;
    }

}
