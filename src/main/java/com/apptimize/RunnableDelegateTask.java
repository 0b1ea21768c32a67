/*
 * Runs whatever runnable the holder contains when this task runs, not the one it held at
 * construction.
 */
package com.apptimize;

class RunnableDelegateTask
  extends Counter
{
  final RunnableHolder holder;
  
  RunnableDelegateTask(RunnableHolder paramRunnableHolder)
  {
    holder = paramRunnableHolder;
  }
  
  @Override
  public void run()
  {
    holder.runnable.run();
  }
}
