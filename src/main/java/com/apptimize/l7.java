package com.apptimize;

import org.json.JSONObject;

/**
 * Hands what happens on the editor channel to the session: on connect it reports the variables and their
 * names, and each incoming message goes to its dispatch.
 */
class l7 {
    private final wo session;

    l7(wo session) {
        this.session = session;
    }

    void onOpen() {
        session.m();
        session.k();
    }

    void onMessage(JSONObject message) {
        session.a(message, session.d);
    }
}
