/*
 * Calls onEnterBackground on the given Flags each time it runs.
 */
package com.apptimize;

class StartTask
  extends Counter
{
  final Flags flags;
  
  StartTask(Flags paramFlags)
  {
    flags = paramFlags;
  }
  
  @Override
  public void run()
  {
    flags.onEnterBackground();
  }
}
