/*
 * Carries a name plus a checksum from a message and a local checksum for the dispatcher. When run,
 * it schedules a ChecksumCallback wrapping itself on AppDispatcher.checksumTarget.
 */
package com.apptimize;

class ChecksumCompareTask
  extends Counter
{
  final long msgChecksum;
  final long myChecksum;
  final String name;
  final AppDispatcher router;
  
  ChecksumCompareTask(AppDispatcher paramAppDispatcher, String paramString, long paramLong1, long paramLong2)
  {
    router = paramAppDispatcher;
    name = paramString;
    msgChecksum = paramLong1;
    myChecksum = paramLong2;
  }
  
  @Override
  public void run()
  {
    TaskRunner.execute(AppDispatcher.checksumTarget, new ChecksumCallback(this));
  }
}
