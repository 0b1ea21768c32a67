/*
 * Logs a debug message under ValueConverter's tag and then calls ValueConverter.updateForeground
 * on the converter with true.
 */
package com.apptimize;

class ForegroundTask
  extends Counter
{
  /**
   * Debug message text, decoded once when the class loads.
   */
  private static final String logEventName = decode("");
  final ValueConverter converter;
  
  ForegroundTask(ValueConverter paramValueConverter)
  {
    converter = paramValueConverter;
  }
  
  // XOR-decodes a string with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    if (chars.length > 0) do
    {
      int key;
      // The keys repeat every five characters: 4, 20, 37, 75, 41.
      switch (i % 5)
      {
      case 0: 
        key = 4;
        break;
      case 1: 
        key = 20;
        break;
      case 2: 
        key = 37;
        break;
      case 3: 
        key = 75;
        break;
      default: 
        key = 41;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
  
  @Override
  public void run()
  {
    Logger.logDebugLocal(ValueConverter.LOG_TAG, logEventName);
    ValueConverter.updateForeground(converter, true);
  }
}
