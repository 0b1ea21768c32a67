/*
 * Carries everything ConfigStore.notifyRun takes to report a test run: the store, an experiment
 * listener, a test listener, a variant id and a first-run flag. When run, it passes all of them to
 * that static method.
 */
package com.apptimize;

class TestRunNotifyTask
  extends Counter
{
  final Apptimize.OnTestRunListener testListener;
  final ConfigStore configStore;
  final boolean firstRun;
  final Apptimize.OnExperimentRunListener listener;
  final Long variantId;
  
  TestRunNotifyTask(ConfigStore paramConfigStore, Apptimize.OnExperimentRunListener paramOnExperimentRunListener, Apptimize.OnTestRunListener paramOnTestRunListener, Long paramLong, boolean paramBoolean)
  {
    configStore = paramConfigStore;
    listener = paramOnExperimentRunListener;
    testListener = paramOnTestRunListener;
    variantId = paramLong;
    firstRun = paramBoolean;
  }
  
  @Override
  public void run()
  {
    ConfigStore.notifyRun(configStore, listener, testListener, variantId, firstRun);
  }
}
