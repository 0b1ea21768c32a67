/*
 * A Counter that runs EventTracker's ensure-handler step and then its token update, in that order,
 * for one tracker and token.
 */
package com.apptimize;

class TokenChangeTask extends Counter {
    final EventTracker tracker;
    final String token;

    TokenChangeTask(EventTracker tracker, String token) {
        this.tracker = tracker;
        this.token = token;
    }

    @Override
    public void run() {
        EventTracker.runEnsureHandler(tracker);
        EventTracker.runUpdateToken(tracker, token);
    }
}
