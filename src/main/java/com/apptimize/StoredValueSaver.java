/*
 * A PreferencesAction that writes one string into the editor under a StorageUtil key; committing
 * the editor is left to whoever applies the action.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the value that {@link StorageUtil#getStoredSetting(android.content.Context)} reads back.
 */
final class StoredValueSaver implements PreferencesAction {
    final String value;

    StoredValueSaver(String value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(StorageUtil.strings[51], value);
    }
}
