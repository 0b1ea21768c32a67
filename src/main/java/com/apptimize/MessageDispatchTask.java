/*
 * Routes a Message to the messenger handler's core by its what code: 1 handleRegister, 2 send, 3
 * sendWithFlag with true, 4 handleSyncRequest, 5 handleRelease and 6 stop. Any other code goes to
 * handleUnknown.
 */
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
    // Read once before the switch. When it is zero, each numbered case returns right after its own
    // call; otherwise control continues into the cases below it.
    int i = ApptimizeCore.debugLevel;
    switch (msg.what)
    {
    default: 
      MessengerHandler.handleUnknown(messengerHandler, msg);
      return;
    case 2: 
      messengerHandler.core.send(msg);
      if (i == 0) {
        return;
      }
    case 1: 
      messengerHandler.core.handleRegister(msg);
      if (i == 0) {
        return;
      }
    case 3: 
      messengerHandler.core.sendWithFlag(msg, true);
      if (i == 0) {
        return;
      }
    case 4: 
      messengerHandler.core.handleSyncRequest(msg);
      if (i == 0) {
        return;
      }
    case 5: 
      messengerHandler.core.handleRelease(msg);
      if (i == 0) {
        return;
      }
    case 6: 
      messengerHandler.core.stop();
      if (i == 0) {
        return;
      }
      MessengerHandler.handleUnknown(messengerHandler, msg);
    }
  }
}
