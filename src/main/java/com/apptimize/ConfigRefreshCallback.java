/*
 * Task that, when run, calls refresh on the ConfigStore held by its ConfigRefreshTask.
 */
package com.apptimize;

class ConfigRefreshCallback extends Counter {
    final ConfigRefreshTask task;

    ConfigRefreshCallback(ConfigRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.configStore.refresh();
    }
}
