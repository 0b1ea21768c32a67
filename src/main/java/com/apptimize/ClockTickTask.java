/*
 * Calls tick on the given CheckScheduler each time it is run.
 */
package com.apptimize;

class ClockTickTask
  extends Counter
{
  final CheckScheduler scheduler;
  
  ClockTickTask(CheckScheduler paramCheckScheduler)
  {
    scheduler = paramCheckScheduler;
  }
  
  @Override
  public void run()
  {
    scheduler.tick();
  }
}
