package com.apptimize;

import java.util.TimerTask;

class RefreshTask extends TimerTask {

    final ApiTransport _ApiTransport;

    RefreshTask(final ApiTransport apiTransport) {
        super();
        this._ApiTransport = apiTransport;
    }

    @Override
    public void run() {
        TaskRunner.execute(ApiTransport.executor, new RefreshRunnable(this));
    }
}
