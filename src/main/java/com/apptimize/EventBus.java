/*
 * Delivers each posted event synchronously to every handler, in the order they were added; the
 * copy-on-write list lets handlers be added during a post without affecting that post.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the events posted on it to its handlers.
 */
class EventBus {
    interface Handler {
        void onEvent(Object event);
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    void addHandler(Handler handler) {
        handlers.add(handler);
    }

    void post(Object event) {
        for (Handler handler : handlers) {
            handler.onEvent(event);
        }
    }
}
