package com.apptimize;

import android.app.Activity;

/**
 * A subscriber of Flags: hands on each change while the SDK is enabled on this device.
 */
class Result implements AppStateListener {
    private final ConfigManager gate;
    private final AppStateListener listener;

    Result(ConfigManager gate, AppStateListener listener) {
        this.gate = gate;
        this.listener = listener;
    }

    @Override
    public void onStarted(Activity activity) {
        // The gate is checked on every event, not once at construction, so turning the SDK off
        // stops delivery from the next event on.
        if (gate.isEnabled()) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onForeground(Activity activity) {
        if (gate.isEnabled()) {
            listener.onForeground(activity);
        }
    }

    @Override
    public void onBackground() {
        if (gate.isEnabled()) {
            listener.onBackground();
        }
    }
}
