/*
 * Wraps another task so that, before it runs, the current monotonic time is stored in the shared
 * ClockGuard under that guard's lock. The wrapped task then runs outside the lock.
 */
package com.apptimize;

class ClockedRunnable
  extends Counter
{
  final MonotonicClock apptimizeClock;
  final ClockGuard clockGuard;
  final Counter runnable;
  
  ClockedRunnable(ClockGuard paramClockGuard, MonotonicClock paramMonotonicClock, Counter paramCounter)
  {
    clockGuard = paramClockGuard;
    apptimizeClock = paramMonotonicClock;
    runnable = paramCounter;
  }
  
  @Override
  public void run()
  {
    synchronized (clockGuard)
    {
      clockGuard.lastMonotonic = apptimizeClock.monotonicTime();
    }
    runnable.run();
  }
}
