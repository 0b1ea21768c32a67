package com.apptimize;

/**
 * Chooses the namespaces whose attributes are read together.
 */
interface EventFilter {
    /**
     * Return true to read this namespace's attributes with the rest.
     */
    boolean accept(Namespace namespace);
}
