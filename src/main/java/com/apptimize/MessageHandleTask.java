/*
 * Holds a dispatcher and a Message and, on run, has the dispatcher process that message.
 */
package com.apptimize;

import android.os.Message;

class MessageHandleTask
  extends Counter
{
  final Message msg;
  final AppDispatcher router;
  
  MessageHandleTask(AppDispatcher paramAppDispatcher, Message paramMessage)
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
