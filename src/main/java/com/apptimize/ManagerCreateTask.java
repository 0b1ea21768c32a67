/*
 * Builds a ListenerHolder from the application context, the class loader of a second context and a
 * shared StoreLock. It publishes the holder through an AtomicReference, so any thread sharing that
 * reference can read it once the task has run.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerCreateTask
  extends Counter
{
  final AtomicReference managerReference;
  final Context appCtx;
  final Context ctx;
  final StoreLock apptimizeLock;
  
  ManagerCreateTask(Context paramContext1, Context paramContext2, StoreLock paramApptimizeLock, AtomicReference paramAtomicReference)
  {
    appCtx = paramContext1;
    ctx = paramContext2;
    apptimizeLock = paramApptimizeLock;
    managerReference = paramAtomicReference;
  }
  
  @Override
  public void run()
  {
    // appCtx must be an Application instance, or this cast throws ClassCastException.
    managerReference.set(new ListenerHolder((Application)appCtx, ctx.getClassLoader(), apptimizeLock));
  }
}
