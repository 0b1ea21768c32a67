package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The service the app's processes bind to for the cross-process sync. It runs in the process where
 * {@link ApptimizeCore} holds the {@link SyncMessenger}.
 */
public class ApptimizeService extends Service {
    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        SdkContext sdk = Apptimize.H;
        // The messenger is taken only while the dispatcher's service runs; otherwise it stays
        // null.
        if (sdk != null && sdk.getDispatcher().isServiceRunning()) {
            messenger = sdk.getDispatcher().getMessenger();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new MessengerBinderHolder around this service.
        return new MessengerBinderHolder(this).run();
    }
}
