package com.apptimize;

import java.util.Map;

/**
 * Holds the sink of the hook handlers (AttributeSetterHandler, SetValueHandler). Nothing in the SDK creates one
 * or hooks a method with those handlers, so only the members they use stand here.
 */
class ProviderHub {
    EventHandler eventHandler;

    interface EventHandler {
        void setAttribute(Namespace namespace, String name, Object value);

        void sendEvent(String name, Keys type, Map<String, Object> params);
    }
}
