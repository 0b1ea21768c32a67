package com.apptimize;

class ChecksumCompareTask
  extends Counter
{
  final long msgChecksum;
  final long myChecksum;
  final String name;
  final MessageRouter router;
  
  ChecksumCompareTask(MessageRouter paramMessageRouter, String paramString, long paramLong1, long paramLong2)
  {
    router = paramMessageRouter;
    name = paramString;
    msgChecksum = paramLong1;
    myChecksum = paramLong2;
  }
  
  @Override
  public void run()
  {
    TaskRunner.execute(MessageRouter.checksumTarget, new ChecksumCallback(this));
  }
}
