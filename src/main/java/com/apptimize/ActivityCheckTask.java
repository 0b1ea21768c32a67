/*
 * Second step of the activity check: reads the queue and activity held by its scheduler and hands
 * both to ActionQueue.verifyActivity.
 */
package com.apptimize;

class ActivityCheckTask
  extends Counter
{
  final ActivityCheckScheduler scheduler;
  
  ActivityCheckTask(ActivityCheckScheduler paramActivityCheckScheduler)
  {
    scheduler = paramActivityCheckScheduler;
  }
  
  @Override
  public void run()
  {
    ActionQueue.verifyActivity(scheduler.queue, scheduler.expectedActivity);
  }
}
