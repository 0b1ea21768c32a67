package com.apptimize;

import android.os.IBinder;

class MessengerBinderHolder extends ValueHolder<IBinder> {
    final ApptimizeService service;

    MessengerBinderHolder(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder createBinder() {
        return service.messenger != null ? service.messenger.getBinder() : null;
    }
}
