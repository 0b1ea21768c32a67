package com.apptimize;

import android.app.Activity;

/**
 * Tells ApptimizeCore when the app comes to the foreground and goes to the background, and starts and stops the
 * parts that follow it (the event recorder, the image loader and the editor session, where there is one).
 */
class CoreLifecycleListener implements AppStateListener {
    private final ApptimizeCore core;
    private final ImageSource[] sources;

    CoreLifecycleListener(ApptimizeCore core, ImageSource... sources) {
        this.core = core;
        this.sources = sources;
    }

    @Override
    public void onStarted(Activity activity) {
        // Resumes the core only; the image sources are started by onForeground alone.
        core.onResume();
    }

    @Override
    public void onForeground(Activity activity) {
        core.onResume();
        for (ImageSource source : sources) {
            // Null entries are allowed for parts this app does not have.
            if (source != null) {
                source.start();
            }
        }
    }

    @Override
    public void onBackground() {
        // The core is paused before the sources are stopped.
        core.onPause();
        for (ImageSource source : sources) {
            if (source != null) {
                source.stop();
            }
        }
    }
}
