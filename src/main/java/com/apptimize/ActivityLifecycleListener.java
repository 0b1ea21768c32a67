/*
 * Relays app lifecycle callbacks to an EditorSession. Going to the background marks the session
 * paused. Starting or foregrounding an activity unpauses it and stores the current time in
 * lastSyncDate. When a syncTask exists, it also tracks an event that carries that time both as
 * milliseconds and as the Date itself.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Date;

class ActivityLifecycleListener
  implements AppStateListener
{
  /**
   * Event name passed to syncTask.track; decoded once when the class loads, so the callbacks do no
   * decoding.
   */
  private static final String backgroundEventName = decode("");
  final EditorSession stateListener;
  
  ActivityLifecycleListener(EditorSession paramStateListener)
  {
    stateListener = paramStateListener;
  }
  
  // XOR-decodes a string with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    if (chars.length > 0) do
    {
      int key;
      // The key depends on position modulo 5, so the sixth character reuses the first key, 102.
      switch (i % 5)
      {
      case 0: 
        key = 102;
        break;
      case 1: 
        key = 94;
        break;
      case 2: 
        key = 95;
        break;
      case 3: 
        key = 25;
        break;
      default: 
        key = 34;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
  
  @Override
  public void onBackground()
  {
    stateListener.setPaused(true);
  }
  
  @Override
  public void onStarted(Activity paramActivity)
  {
    // A started activity is handled exactly like one returning to the foreground.
    onForeground(paramActivity);
  }
  
  @Override
  public void onForeground(Activity paramActivity)
  {
    stateListener.setPaused(false);
    stateListener.lastSyncDate.set(new Date());
    if (stateListener.syncTask != null)
      stateListener.syncTask.track(backgroundEventName, stateListener.lastSyncDate.get().getTime(), new Object[] { stateListener.lastSyncDate.get() });
  }
}
