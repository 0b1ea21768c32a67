/*
 * Supplies the binder of the service's messenger through the compute override of BreakFlags,
 * returning null whenever the service's messenger field is null at the time of the call.
 */
package com.apptimize;

import android.os.IBinder;

class MessengerBinderHolder extends BreakFlags<IBinder> {
    final ApptimizeService service;

    MessengerBinderHolder(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder compute() {
        return service.messenger != null ? service.messenger.getBinder() : null;
    }
}
