package com.apptimize;

/**
 * Where the config being checked comes from: just fetched, or the stored one.
 */
enum LoadPriority {
    FETCHED,
    CACHED
}
