/*
 * Calls runEnsureHandler on the tracker, then sets the tracker's has-queued-events flag to true.
 */
package com.apptimize;

class SessionStartTask
  extends Counter
{
  final EventTracker tracker;
  
  SessionStartTask(EventTracker paramEventTracker)
  {
    tracker = paramEventTracker;
  }
  
  @Override
  public void run()
  {
    EventTracker.runEnsureHandler(tracker);
    EventTracker.setHasQueuedEvents(tracker, true);
  }
}
