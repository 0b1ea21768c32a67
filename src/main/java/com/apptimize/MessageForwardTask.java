package com.apptimize;

import android.os.Message;

class MessageForwardTask
  extends Counter
{
  final Message msg;
  final MessageRouter router;
  
  MessageForwardTask(MessageRouter paramMessageRouter, Message paramMessage)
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
