package com.apptimize;

import android.app.Activity;
import android.content.Context;

/**
 * Makes sure the device has a pairing code when the app starts, and shows it in the log, so that a
 * developer can claim it.
 */
class PairingRequest implements AppStateListener {
    private static final String LOG_TAG = PairingRequest.class.getSimpleName();

    private final Context context;

    PairingRequest(Context context) {
        this.context = context;
    }

    void attach(ActionFactory lifecycle) {
        lifecycle.resolve(this);
    }

    @Override
    public void onStarted(Activity activity) {
        String code = DevicePairing.loadStoredCode(context);
        // A stored code is reused. A new one is made only when none is stored.
        if (code == null) {
            code = DevicePairing.generatePairingCode(context);
        }
        Logger.logInfoForced(LOG_TAG, "pairing code " + code);
    }

    @Override
    public void onForeground(Activity activity) {
    }

    @Override
    public void onBackground() {
    }
}
