package com.apptimize;

import android.os.Message;

class MessageDispatchTask
  extends Counter
{
  final Message msg;
  final MessengerHandler messengerHandler;
  
  MessageDispatchTask(MessengerHandler paramMessengerHandler, Message paramMessage)
  {
    messengerHandler = paramMessengerHandler;
    msg = paramMessage;
  }
  
  @Override
  public void run()
  {
    int i = ApptimizeCore.debugLevel;
    switch (msg.what)
    {
    default: 
      MessengerHandler.handleUnknown(messengerHandler, msg);
      return;
    case 2: 
      messengerHandler.core.dispatchMessage(msg);
      if (i == 0) {
        return;
      }
    case 1: 
      messengerHandler.core.dispatchMessageNow(msg);
      if (i == 0) {
        return;
      }
    case 3: 
      messengerHandler.core.dispatchMessage(msg, true);
      if (i == 0) {
        return;
      }
    case 4: 
      messengerHandler.core.forwardMessage(msg);
      if (i == 0) {
        return;
      }
    case 5: 
      messengerHandler.core.processMessage(msg);
      if (i == 0) {
        return;
      }
    case 6: 
      messengerHandler.core.ensureAvailable();
      if (i == 0) {
        return;
      }
      MessengerHandler.handleUnknown(messengerHandler, msg);
    }
  }
}
