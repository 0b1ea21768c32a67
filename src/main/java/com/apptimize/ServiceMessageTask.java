package com.apptimize;

import android.os.Message;

class ServiceMessageTask
  extends Counter
{
  final Message msg;
  final RouterHandler routerHandler;
  
  ServiceMessageTask(RouterHandler paramRouterHandler, Message paramMessage)
  {
    routerHandler = paramRouterHandler;
    msg = paramMessage;
  }
  
  @Override
  public void run()
  {
    // As in the messenger dispatch task, a zero value makes each case return after its own call.
    int i = ApptimizeCore.debugLevel;
    switch (msg.what)
    {
    default: 
      RouterHandler.handleUnknown(routerHandler, msg);
      return;
    case 2: 
      routerHandler.router.forwardMessage(msg);
      if (i == 0) {
        return;
      }
    case 3: 
      AppDispatcher.dispatchFallback(routerHandler.router, msg);
      if (i == 0) {
        return;
      }
    case 1: 
      routerHandler.router.refresh();
      if (i == 0) {
        return;
      }
    case 4: 
      // Without a listener, cases 4 and 5 return at once and skip every later case.
      if (routerHandler.router.listener == null) {
        return;
      }
      routerHandler.router.listener.start();
      if (i == 0) {
        return;
      }
    case 5: 
      if (routerHandler.router.listener == null) {
        return;
      }
      routerHandler.router.listener.stop();
      if (i == 0) {
        return;
      }
    case 6: 
      routerHandler.router.disabled = true;
      Apptimize.disable();
      if (i == 0) {
        return;
      }
      RouterHandler.handleUnknown(routerHandler, msg);
    }
  }
}
