/*
 * A preferences action that empties the preferences by calling clear on the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class ClearAction implements PreferencesAction {
    final PreferenceStore store;

    ClearAction(PreferenceStore store) {
        this.store = store;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
