/*
 * A JSON object that, when built, fills itself with four fixed integers (0, 16, 48 and 80) under
 * keys taken from a five-entry static string table. A static initializer builds that table once
 * when the class loads. Java runs class initialization before the first constructor call, so the
 * keys are always ready when the puts run.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultSettingsJson extends JSONObject {

    DefaultSettingsJson() {
        try {
            // The puts use table slots 3, 1, 4 and 0 in that order, and slot 2 serves only as the
            // log message. If a put throws, the warning is logged and the object keeps only the
            // entries added before the failure.
            put(keys[3], 0);
            put(keys[1], 16);
            put(keys[4], 48);
            put(keys[0], 80);
        } catch (JSONException e) {
            Logger.logWarningForcedThrowable(TextViewBindings.className, keys[2], e);
        }
    }

    /**
     * Five strings set by the static initializer below. Indices 0, 1, 3 and 4 are the keys used by
     * the constructor, and index 2 is its log message.
     */
    private final static String[] keys;

    static {
        String[] decoded = new String[5];
        int index = 0;
        String string = "";
        // Each pass of the outer loop turns one string into a table entry. part starts at -1, so
        // the default branch stores the first result in slot 0 and sets index 1, part 0. Each case
        // then stores into index and moves index and part on by one. Example: pass two (part 0)
        // fills slot 1, and pass five (part 3) fills slot 4 and leaves the loop.
        int part = -1;

        PART:
        while (true) {
            int j = -1;
            char[] chars = string.toCharArray();
            int length = chars.length;

            while (true) {
                j += 1;
                if (length > j) {
                    // Each character is XORed with one of five fixed characters chosen by its
                    // position mod 5, so positions 0, 5 and 10 share one mask. XOR undoes itself,
                    // so the same masks applied twice give back the input.
                    switch (j % 5) {
                        case 0:
                            chars[j] ^= 'h';
                            break;
                        case 1:
                            chars[j] ^= '}';
                            break;
                        case 2:
                            chars[j] ^= 'm';
                            break;
                        case 3:
                            chars[j] ^= 's';
                            break;
                        default:
                            chars[j] ^= 'D';
                    }
                } else {
                    // Reached once j passes the last character. Interning makes equal results
                    // share one String instance.
                    String decodedString = new String(chars).intern();
                    switch (part) {
                        case 0:
                            string = "";
                            decoded[index] = decodedString;
                            index = 2;
                            part = 1;
                            continue PART;
                        case 1:
                            string = "";
                            decoded[index] = decodedString;
                            index = 3;
                            part = 2;
                            continue PART;
                        case 2:
                            string = "";
                            decoded[index] = decodedString;
                            index = 4;
                            part = 3;
                            continue PART;
                        case 3:
                            decoded[index] = decodedString;
                            break PART;
                        default:
                            string = "";
                            decoded[index] = decodedString;
                            index = 1;
                            part = 0;
                            continue PART;
                    }
                }
            }
        }

        // The static final field is assigned only after all five slots are filled.
        keys = decoded;
    }
}
