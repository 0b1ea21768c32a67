package com.apptimize;

/**
 * The live session with the web editor, as the view tracker sees it: it hands the editor's commands to a listener.
 */
interface SessionManager {
    void setCommandListener(JsonEventListener listener);
}
