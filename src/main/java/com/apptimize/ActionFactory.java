/*
 * Declares one lookup that turns an AppStateListener into a Callback2.
 */
package com.apptimize;

public interface ActionFactory {
    Callback2 resolve(AppStateListener args);
}
