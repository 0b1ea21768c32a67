package com.apptimize;

/**
 * A watchdog's finding: a one-line summary and the stack behind it.
 */
class PollResult {
    final String summary;
    final String details;

    PollResult(String summary, String details) {
        this.summary = summary;
        this.details = details;
    }
}
