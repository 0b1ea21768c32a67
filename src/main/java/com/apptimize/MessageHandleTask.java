package com.apptimize;

import android.os.Message;

class MessageHandleTask
  extends Counter
{
  final Message msg;
  final MessageRouter router;
  
  MessageHandleTask(MessageRouter paramMessageRouter, Message paramMessage)
  {
    router = paramMessageRouter;
    msg = paramMessage;
  }
  
  @Override
  public void run()
  {
    router.processMessage(msg);
  }
}
