/*
 * Hook listener that forwards the first argument of each intercepted call to the event handler as
 * the value of the namespace and attribute fixed at construction.
 */
package com.apptimize;

import java.lang.reflect.Method;

class AttributeSetterHandler extends HookListener {
    final ProviderHub providerHub;
    final Namespace namespace;
    final String attribute;

    AttributeSetterHandler(final ProviderHub providerHub, final Namespace namespace, final String attribute) {
        this.providerHub = providerHub;
        this.namespace = namespace;
        this.attribute = attribute;

    }

    @Override
    public void onInvoke(final Method method, final Object receiver, final Object[] args) {
        providerHub.eventHandler.setAttribute(namespace, attribute, args[0]);
    }
}
