/*
 * Calls runEnsureHandler on the tracker, then has the tracker run runLoadState.
 */
package com.apptimize;

class SessionFlushTask
  extends Counter
{
  final EventTracker tracker;
  
  SessionFlushTask(EventTracker paramEventTracker)
  {
    tracker = paramEventTracker;
  }
  
  @Override
  public void run()
  {
    EventTracker.runEnsureHandler(tracker);
    EventTracker.runLoadState(tracker);
  }
}
