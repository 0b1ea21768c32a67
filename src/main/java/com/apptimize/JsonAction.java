/*
 * Base type for actions read from JSON. fromJson reads an integer type field and accepts only type
 * 4, delegating to ApptimizeConfig.fromJson with the same object and SdkContext; any other value
 * raises ConfigException. Subclasses supply serialization, a revision, keys and path steps.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonAction {

    /**
     * Index 0 is the key of the type field, and index 1 is the message of the ConfigException for
     * other types.
     */
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[]{decode(""), decode("")};
    }

    public static JsonAction fromJson(JSONObject json, SdkContext apptimizeState) throws JSONException, ConfigException {
        // getInt throws JSONException when the field is missing or not a number, before the type
        // is compared.
        if (json.getInt(lookupStrings[0]) == 4) {
            return ApptimizeConfig.fromJson(json, apptimizeState);
        } else {
            throw new ConfigException(lookupStrings[1]);
        }
    }

    protected abstract JSONObject toJson();

    public abstract int getRevision();

    public abstract List<String> getKeys();

    public abstract List<PathStep> getActions();

    // Reverses the XOR mask applied to the stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
