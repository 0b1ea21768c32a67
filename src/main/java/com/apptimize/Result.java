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

    private boolean isOpen() {
        return gate == null || gate.isEnabled();
    }

    @Override
    public void onStarted(Activity activity) {
        if (isOpen()) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onForeground(Activity activity) {
        if (isOpen()) {
            listener.onForeground(activity);
        }
    }

    @Override
    public void onBackground() {
        if (isOpen()) {
            listener.onBackground();
        }
    }
}
