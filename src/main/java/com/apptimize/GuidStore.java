/*
 * Loads a stored identifier from shared preferences into the AtomicReference passed in. When none
 * is stored, it generates a random UUID string and puts it into the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class GuidStore implements PreferencesAction {

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
    };

    /**
     * The reference is filled in place, so whoever supplied it sees the loaded or generated
     * identifier after apply runs.
     */
    final AtomicReference fakeGuid;

    GuidStore(AtomicReference fakeGuid) {
        this.fakeGuid = fakeGuid;
    }

    // Strings are stored XOR-ed with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        fakeGuid.set(prefs.getString(STRINGS[1], null));
        if (fakeGuid.get() == null) {
            // randomUUID gives a random version-4 UUID, whose toString is a 36-character
            // hyphenated string.
            UUID uuid = UUID.randomUUID();
            fakeGuid.set(uuid.toString());
            // Only puts the value; the editor is not committed here.
            editor.putString(STRINGS[0], (String) fakeGuid.get());
        }
    }

}
