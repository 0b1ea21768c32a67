/*
 * Defers one Message: when run, it passes the captured message unchanged to
 * AppDispatcher.processMessage.
 */
package com.apptimize;

import android.os.Message;

class MessageDelegateTask
  extends Counter
{
  final Message msg;
  final AppDispatcher router;
  
  MessageDelegateTask(AppDispatcher paramAppDispatcher, Message paramMessage)
  {
    router = paramAppDispatcher;
    msg = paramMessage;
  }
  
  @Override
  public void run()
  {
    router.processMessage(msg);
  }
}
