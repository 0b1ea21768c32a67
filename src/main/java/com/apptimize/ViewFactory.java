/*
 * create returns the binding node for a view. It reuses the cached node and rebinds it to the new
 * parent and id, or else picks the node type from the view: a supported ViewGroup, a view with an
 * id, or a plain view. The cache is a WeakHashMap keyed by view, so an entry can go once its view
 * is no longer strongly reachable. onMethodInvoked forwards a hooked setter call to that view's
 * node, if one exists.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the binding node of each view, keeping one node per view so a rescan finds the same node again.
 */
class ViewFactory {
    static int flowFlag = 0;

    private final ClassLoader classLoader;
    private final PropertyReader propertyReader;
    private final ActionQueue actionQueue;
    private final EventLog eventLog;
    private final SdkContext state;
    final Map<View, BindingNode> bindings = new WeakHashMap<View, BindingNode>();

    ViewFactory(ClassLoader classLoader, PropertyReader propertyReader, ActionQueue actionQueue, EventLog eventLog, SdkContext state) {
        this.classLoader = classLoader;
        this.propertyReader = propertyReader;
        this.actionQueue = actionQueue;
        this.eventLog = eventLog;
        this.state = state;
    }

    PropertyReader getPropertyReader() {
        return propertyReader;
    }

    ActionQueue getActionQueue() {
        return actionQueue;
    }

    EventLog getEventLog() {
        return eventLog;
    }

    /**
     * Returns the same reader as getPropertyReader.
     */
    PropertyReader getDispatcher() {
        return propertyReader;
    }

    boolean accepts(View view) {
        return view != null;
    }

    BindingNode create(View view, TriggerNode parent, int id) {
        BindingNode node = bindings.get(view);
        if (node != null) {
            // Reuse keeps the node's state across a rescan; only the parent and id are updated.
            node.rebind(parent, id);
            return node;
        }
        // A ViewGroup that ViewUtils does not support falls through to the id check.
        if (view instanceof ViewGroup && ViewUtils.isSupported((ViewGroup) view)) {
            node = new CollectingChildViewsTarget((ViewGroup) view, parent, id, this);
        } else if (view.getId() != View.NO_ID) {
            // A view with its own id uses that id instead of the one passed in; for example, id 7
            // passed for a view whose getId is 42 gives a node with 42.
            node = new ViewIdTarget(view, parent, view.getId(), this);
        } else {
            node = new ViewBinding(view, parent, id, this);
        }
        bindings.put(view, node);
        return node;
    }

    /**
     * A hooked setter of a property ran on a view: its node keeps the SDK's value against it.
     */
    void onMethodInvoked(View view, PropertyKey<?, ?, ?> key, Method method) {
        BindingNode node = bindings.get(view);
        if (node != null) {
            node.onMethodInvoked(key, method);
        }
    }
}
