/*
 * Stores one string under its key in the editor passed in. SharedPreferences treats a null string
 * as removing the key.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class PutStringAction implements PreferencesAction {
    final PreferenceStore store;
    final String key;
    final String value;

    PutStringAction(PreferenceStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
