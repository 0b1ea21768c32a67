package com.apptimize;

/**
 * The values that conditions are evaluated against.
 */
interface ValueLookup {
    Object get(String key);

    boolean hasKey(String key);
}
