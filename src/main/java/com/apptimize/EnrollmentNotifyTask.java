/*
 * Delivers a test-enrollment notice to a listener. It first ends a trace section whose name is a
 * decoded constant, then calls onEnrolledInTest with the test info captured at construction.
 */
package com.apptimize;

class EnrollmentNotifyTask
  extends Counter
{
  /**
   * Decoded once when the class loads, so each run reuses the same interned string.
   */
  private static final String enrollmentEventName = decode("");
  final ConfigStore configStore;
  final Apptimize.OnTestEnrollmentChangedListener listener;
  final ApptimizeTestInfo testInfo;
  
  EnrollmentNotifyTask(ConfigStore paramConfigStore, Apptimize.OnTestEnrollmentChangedListener paramOnTestEnrollmentChangedListener, ApptimizeTestInfo paramApptimizeTestInfo)
  {
    configStore = paramConfigStore;
    listener = paramOnTestEnrollmentChangedListener;
    testInfo = paramApptimizeTestInfo;
  }
  
  // XOR-decodes a string with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    if (chars.length > 0) do
    {
      int key;
      // The key index is the position modulo 5: characters 0 and 5 both use 61, and character 1
      // uses 118.
      switch (i % 5)
      {
      case 0: 
        key = 61;
        break;
      case 1: 
        key = 118;
        break;
      case 2: 
        key = 39;
        break;
      case 3: 
        key = 4;
        break;
      default: 
        key = 96;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
  
  @Override
  public void run()
  {
    TraceLogger.endSection(enrollmentEventName);
    listener.onEnrolledInTest(testInfo);
  }
}
