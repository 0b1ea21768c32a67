/*
 * Stores one long under its key in the editor passed in. The one-argument apply of
 * PreferencesAction opens and commits that editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class PutLongAction implements PreferencesAction {
    final PreferenceStore store;
    final String key;
    final long value;

    PutLongAction(PreferenceStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
