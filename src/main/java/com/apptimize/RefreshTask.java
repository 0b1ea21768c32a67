package com.apptimize;

import java.util.TimerTask;

/**
 * On each timer firing, hands a ClearAndRefreshTask wrapping this task to TaskRunner with
 * ApiTransport.executor.
 */
class RefreshTask extends TimerTask {

    final ApiTransport owner;

    RefreshTask(final ApiTransport apiTransport) {
        super();
        this.owner = apiTransport;
    }

    @Override
    public void run() {
        TaskRunner.execute(ApiTransport.executor, new ClearAndRefreshTask(this));
    }
}
