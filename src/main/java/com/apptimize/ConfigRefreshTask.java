/*
 * When run, schedules a ConfigRefreshCallback wrapping this task, and through it the config store,
 * on ConfigStore.configTarget.
 */
package com.apptimize;

class ConfigRefreshTask
  extends Counter
{
  final ConfigStore configStore;
  
  ConfigRefreshTask(ConfigStore paramConfigStore)
  {
    configStore = paramConfigStore;
  }
  
  @Override
  public void run()
  {
    TaskRunner.execute(ConfigStore.configTarget, new ConfigRefreshCallback(this));
  }
}
