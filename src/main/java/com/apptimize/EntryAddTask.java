package com.apptimize;

class EntryAddTask
  extends Counter
{
  private static final String entryEventName = decode("");
  final EntryBuilder entryBuilder;
  final EntryStore entryStore;
  final EventTracker tracker;
  
  EntryAddTask(EventTracker paramEventTracker, EntryBuilder paramEntryBuilder, EntryStore paramEntryStore)
  {
    tracker = paramEventTracker;
    entryBuilder = paramEntryBuilder;
    entryStore = paramEntryStore;
  }
  
  // XOR-decodes a string with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    do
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
    if (tracker.owner.state.getConfig().isReady())
    {
      EventTracker.ensureSetup(tracker);
      EventTracker.processEvent(tracker, entryBuilder, entryStore);
      if (!ActionPayload.flushBlocked) {
        return;
      }
    }
    tracker.owner.store.add(entryEventName, entryBuilder, entryStore);
  }
}
