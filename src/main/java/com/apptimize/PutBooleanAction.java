/*
 * Stores one boolean under its key in the editor passed in. The one-argument apply of
 * PreferencesAction opens that editor and commits it afterwards.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class PutBooleanAction implements PreferencesAction {
    final PreferenceStore store;
    final String key;
    final boolean value;

    PutBooleanAction(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
