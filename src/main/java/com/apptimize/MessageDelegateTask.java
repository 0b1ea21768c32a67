package com.apptimize;

import android.os.Message;

class MessageDelegateTask
  extends Counter
{
  final Message msg;
  final MessageRouter router;
  
  MessageDelegateTask(MessageRouter paramMessageRouter, Message paramMessage)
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
