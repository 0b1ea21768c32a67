package com.apptimize;

/**
 * The shared log tag.
 */
final class LogTags {
    static final String TAG = "Apptimize";

    private LogTags() {
    }
}
