/*
 * Submits an event entry to an EventTracker. When the owner's config is ready, the entry is
 * processed at once with its priority. Otherwise it goes into the owner's store under a fixed
 * decoded name.
 */
package com.apptimize;

class EntryAddTask
  extends Counter
{
  /**
   * Store key for deferred entries, decoded once at class load.
   */
  private static final String entryEventName = decode("");
  final PayloadBuilder<?, ?> entryBuilder;
  final EventPriority priority;
  final EventTracker tracker;
  
  EntryAddTask(EventTracker paramEventTracker, PayloadBuilder<?, ?> paramEntryBuilder, EventPriority paramPriority)
  {
    tracker = paramEventTracker;
    entryBuilder = paramEntryBuilder;
    priority = paramPriority;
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
        key = 2;
        break;
      case 1: 
        key = 51;
        break;
      case 2: 
        key = 105;
        break;
      case 3: 
        key = 62;
        break;
      default: 
        key = 86;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }
  
  @Override
  public void run()
  {
    // runEnsureHandler comes before processing, the same order the tracker's other tasks use.
    if (tracker.owner.state.getConfig().isReady())
    {
      EventTracker.runEnsureHandler(tracker);
      EventTracker.runProcessEvent(tracker, entryBuilder, priority);
      // After immediate processing the task returns, unless ActionPayload.flag is set; in that
      // case the entry is also stored.
      if (!ActionPayload.flag) {
        return;
      }
    }
    tracker.owner.store.add(entryEventName, entryBuilder, priority);
  }
}
