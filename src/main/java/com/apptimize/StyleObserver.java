package com.apptimize;

/**
 * A root of the binding tree, told when the visual changes of the current snapshot change.
 */
interface StyleObserver {
    void onStylesChanged(MatchSet styles);
}
