/*
 * Maps each LogLevel ordinal to a code, from 1 for VERBOSE to 5 for ERROR; any level not listed
 * keeps 0. Each assignment catches NoSuchFieldError, so a missing constant leaves its slot at 0
 * instead of failing class initialisation.
 */
package com.apptimize;

class LogLevelOrdinalMap {
  static final int[] ordinalIndex = new int[ApptimizeOptions.LogLevel.values().length];

  static {
    try {
      ordinalIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {
    }
    try {
      ordinalIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {
    }
  }
}
