/*
 * Stores a date under its key as the text DateUtil.formatISO8601Date gives, in the editor passed
 * in. The one-argument apply of PreferencesAction opens and commits that editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

final class PutDateAction implements PreferencesAction {
    final PreferenceStore store;
    final String key;
    final Date value;

    PutDateAction(PreferenceStore store, String key, Date value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, DateUtil.formatISO8601Date(value));
    }
}
