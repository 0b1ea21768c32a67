/*
 * Flushes the TraceLogger's main writer and then its debug writer, each under that writer's own
 * lock. Any failure is logged without being rethrown. Finally the logger's flushScheduled flag is
 * cleared.
 */
package com.apptimize;

class FlushTask2
  extends Counter
{
  /**
   * Two log messages decoded at class load: index 1 is used for main-writer failures and index 0
   * for debug-writer failures.
   */
  private static final String[] errorLogTags = { decode(""), decode("") };
  final TraceLogger tracer;
  
  FlushTask2(TraceLogger paramTraceLogger)
  {
    tracer = paramTraceLogger;
  }
  
  // XOR-decodes a string with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    if (chars.length > 0) do
    {
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 22;
        break;
      case 1: 
        key = 86;
        break;
      case 2: 
        key = 16;
        break;
      case 3: 
        key = 18;
        break;
      default: 
        key = 126;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
  
  @Override
  public void run()
  {
    // A null writer is skipped. Locking on the writer itself keeps the flush from overlapping
    // other code that synchronizes on the same writer.
    if (tracer.mainWriter != null) {
      synchronized (tracer.mainWriter)
      {
        try
        {
          tracer.mainWriter.flush();
        }
        catch (Exception localException)
        {
          Logger.logErrorForcedThrowable(TraceLogger.logTag, errorLogTags[1], localException);
        }
      }
    }
    // A failed main-writer flush is caught above, so the debug writer is still flushed.
    if (tracer.debugWriter != null) {
      synchronized (tracer.debugWriter)
      {
        try
        {
          tracer.debugWriter.flush();
        }
        catch (Exception localException2)
        {
          Logger.logErrorForcedThrowable(TraceLogger.logTag, errorLogTags[0], localException2);
        }
      }
    }
    // Reached even when either flush threw, because both exceptions are caught.
    tracer.flushScheduled = false;
  }
}
