package com.apptimize;

import android.app.Activity;

/**
 * Told when the app first starts, comes back to the foreground and goes to the background.
 */
interface AppStateListener {
    void onStarted(Activity activity);

    void onForeground(Activity activity);

    void onBackground();
}
