/*
 * Lifecycle listener that forwards only resume and pause events to static handlers on its
 * ActivityTracker; every other lifecycle callback does nothing.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleAdapter implements LifecycleListener {
    final ActivityTracker owner;

    /**
     * Private, so code outside the class creates instances through the two-argument constructor.
     */
    private LifecycleAdapter(ActivityTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.onActivityResumed(this.owner, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityTracker.onActivityPaused(this.owner, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // The second parameter only distinguishes this constructor from the private one.
    LifecycleAdapter(ActivityTracker owner, ActivityMonitorCallback unused) {
        // Delegates to the private constructor and drops the second argument.
        this(owner);
    }
}
