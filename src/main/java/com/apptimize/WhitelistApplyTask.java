/*
 * Passes a set to the EventTracker's runApplyFilter, calling runEnsureHandler first, as the
 * tracker's other tasks here do.
 */
package com.apptimize;

import java.util.Set;

class WhitelistApplyTask
  extends Counter
{
  final Set whitelist;
  final EventTracker tracker;
  
  WhitelistApplyTask(EventTracker paramEventTracker, Set paramSet)
  {
    tracker = paramEventTracker;
    whitelist = paramSet;
  }
  
  @Override
  public void run()
  {
    EventTracker.runEnsureHandler(tracker);
    EventTracker.runApplyFilter(tracker, whitelist);
  }
}
