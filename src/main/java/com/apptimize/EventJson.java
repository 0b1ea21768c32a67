/*
 * Builds a JSON object filled in its constructor with four integer entries. Their keys come from a
 * static string table that is decoded once, when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class EventJson extends JSONObject {
    private static final String[] KEYS;
    // Decode the XOR-obfuscated string table.
    static {
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            if (chars.length > 0) do {
                int key;
                // The key cycles with a period of five positions: character 7 falls in case 2, and
                // character 10 wraps back to case 0.
                switch (i % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 73;
                        break;
                    case 3:
                        key = 1;
                        break;
                    default:
                        key = 110;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            // Interning makes each decoded key the canonical instance of its text.
            decoded[n] = new String(chars).intern();
        }
        KEYS = decoded;
    }


    /*package*/EventJson() {
        // If a put fails, the warning is logged and the object keeps only the entries added before
        // the failure.
        try {
            this.put(KEYS[1], 0);
            this.put(KEYS[2], 1);
            this.put(KEYS[4], 3);
            this.put(KEYS[0], 2);
        } catch (JSONException x) {
            Logger.logWarningForcedThrowable(TextViewBindings.className, KEYS[3], x);
        }
    }
}
