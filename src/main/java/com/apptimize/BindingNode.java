package com.apptimize;

import java.lang.reflect.Method;

/**
 * A node of the binding tree that stands for one view.
 */
public interface BindingNode extends TriggerNode {
    void reload();

    /**
     * Takes a new provider; the id is boxed, so callers can pass none.
     */
    void rebind(TriggerNode provider, Integer id);

    void deactivate();

    void refresh();

    void updateChildren();

    void onMethodInvoked(PropertyKey key, Method method);

    void onStart();

    void onStop();
}
