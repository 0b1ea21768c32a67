/*
 * When run, schedules an ActivityCheckTask on ActionQueue.checkTarget that later passes the
 * captured queue and activity to ActionQueue.verifyActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckScheduler
  extends Counter
{
  final Activity expectedActivity;
  final ActionQueue queue;
  
  ActivityCheckScheduler(ActionQueue paramActionQueue, Activity paramActivity)
  {
    queue = paramActionQueue;
    expectedActivity = paramActivity;
  }
  
  @Override
  public void run()
  {
    TaskRunner.execute(ActionQueue.checkTarget, new ActivityCheckTask(this));
  }
}
