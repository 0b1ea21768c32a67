package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the SDK's preferences, applied under the store's lock and committed at once.
 */
interface PreferencesAction {
    void apply(SharedPreferences prefs, SharedPreferences.Editor editor);

    /**
     * commit() writes synchronously on the calling thread; its success flag is not checked.
     */
    default void apply(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        apply(prefs, editor);
        editor.commit();
    }
}
