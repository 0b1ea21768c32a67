/*
 * Builds two ordinal lookup tables, each sized to its enum's constant count, that give the listed
 * constants fixed codes starting at 1 while unlisted ones stay 0. Every store is guarded by
 * NoSuchFieldError, so a constant absent at runtime leaves 0 instead of failing class
 * initialization.
 */
package com.apptimize;

class EnumIndexMap {

  static final int[] eventKindOrdinalMap;
  static final int[] entryStateOrdinalMap = new int[EntryState.values().length];
  static {
    try {
      entryStateOrdinalMap[EntryState.RUNNING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      entryStateOrdinalMap[EntryState.STARTED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      entryStateOrdinalMap[EntryState.STOPPED.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      entryStateOrdinalMap[EntryState.IDLE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    eventKindOrdinalMap = new int[EventKind.values().length];
    try {
      eventKindOrdinalMap[EventKind.UPDATED.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      eventKindOrdinalMap[EventKind.CREATED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      eventKindOrdinalMap[EventKind.REMOVED.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
