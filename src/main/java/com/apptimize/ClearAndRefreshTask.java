/*
 * Clears the owner's pending value and then rebuilds, holding this task's own lock so two runs of
 * the same instance cannot interleave.
 */
package com.apptimize;

class ClearAndRefreshTask
  extends Counter
{
  final RefreshTask refreshTask;
  
  ClearAndRefreshTask(RefreshTask paramRefreshTask)
  {
    refreshTask = paramRefreshTask;
  }
  
  @Override
  public void run()
  {
    synchronized (this)
    {
      refreshTask.owner.pending = null;
      refreshTask.owner.rebuild();
    }
  }
}
