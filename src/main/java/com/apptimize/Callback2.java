package com.apptimize;

/**
 * Handle of a subscription; removeResult unsubscribes.
 */
interface Callback2 {
    /**
     * Ends the subscription this handle stands for.
     */
    void removeResult();
}
