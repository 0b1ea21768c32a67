/*
 * Reports an experiment run to a listener. It passes the id and name read from the enrollment at
 * run time, together with the firstRun flag fixed at construction.
 */
package com.apptimize;

class ExperimentRunNotifyTask
  extends Counter
{
  final ConfigStore configStore;
  final Apptimize.OnExperimentRunListener listener;
  final boolean firstRun;
  final Enrollment variant;
  
  ExperimentRunNotifyTask(ConfigStore paramConfigStore, Apptimize.OnExperimentRunListener paramOnExperimentRunListener, Enrollment paramEnrollment, boolean paramBoolean)
  {
    configStore = paramConfigStore;
    listener = paramOnExperimentRunListener;
    variant = paramEnrollment;
    firstRun = paramBoolean;
  }
  
  @Override
  public void run()
  {
    listener.onExperimentRun(variant.getId(), variant.getName(), firstRun);
  }
}
