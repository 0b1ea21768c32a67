/*
 * When run, forwards the message captured at construction to the dispatcher's processMessage.
 */
package com.apptimize;

import android.os.Message;

class MessageForwardTask
  extends Counter
{
  final Message msg;
  final AppDispatcher router;
  
  MessageForwardTask(AppDispatcher paramAppDispatcher, Message paramMessage)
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
