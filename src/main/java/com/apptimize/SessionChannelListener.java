package com.apptimize;

import org.json.JSONObject;

/**
 * Hands what happens on the editor channel to the session: on connect it reports the variables and their
 * names, and each incoming message goes to its dispatch.
 */
class SessionChannelListener {
    private final EditorSession session;

    SessionChannelListener(EditorSession session) {
        this.session = session;
    }

    void onOpen() {
        session.sendVariables();
        session.sendVariableNames();
    }

    void onMessage(JSONObject message) {
        // The session's state is read at each message, not captured when the listener is made.
        session.handleMessage(message, session.state);
    }
}
