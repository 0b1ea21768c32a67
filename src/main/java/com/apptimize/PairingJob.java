package com.apptimize;

import java.io.IOException;

/**
 * Asks the server whether the device's pairing code was claimed for this app.
 */
class PairingJob implements Runnable {
    private static final String LOG_TAG = PairingJob.class.getSimpleName();

    private final DevicePairing pairing;

    PairingJob(DevicePairing pairing) {
        this.pairing = pairing;
    }

    @Override
    public void run() {
        try {
            // On an IOException, enableRequested keeps its previous value.
            pairing.enableRequested.set(pairing.settings.isClaimed(pairing.appKey, pairing.pairingCode.get()));
        } catch (IOException ex) {
            Logger.logWarningThrowable(LOG_TAG, "pairing check failed", ex);
        }
    }
}
