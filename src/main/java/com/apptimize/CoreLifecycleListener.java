package com.apptimize;

import android.app.Activity;

/**
 * Tells ApptimizeCore when the app comes to the foreground and goes to the background.
 */
class CoreLifecycleListener implements AppStateListener {
    private final ApptimizeCore core;

    CoreLifecycleListener(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void onStarted(Activity activity) {
        core.onResume();
    }

    @Override
    public void onForeground(Activity activity) {
        core.onResume();
    }

    @Override
    public void onBackground() {
        core.onPause();
    }
}
