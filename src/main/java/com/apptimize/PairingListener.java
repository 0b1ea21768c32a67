package com.apptimize;

import android.app.Activity;

/**
 * On each return of the app: keeps the pairing code for another hour, checks it with the server, and tells
 * the session once the device is paired.
 */
class PairingListener implements AppStateListener, Runnable {
    private final DevicePairing pairing;

    PairingListener(DevicePairing pairing) {
        this.pairing = pairing;
    }

    @Override
    public void onStarted(Activity activity) {
        // A start counts as a return, so it too renews and checks the code.
        onForeground(activity);
    }

    @Override
    public void onForeground(Activity activity) {
        DevicePairing.renewPairingCode(pairing.context);
        pairing.requestRefresh();
        // The wait for pairing runs on the shared executor, off the calling thread.
        ThreadPools.executor.execute(this);
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void run() {
        // The state listener is told only when awaitEnabled reports true.
        if (pairing.awaitEnabled()) {
            pairing.notifyStateListener();
        }
    }
}
