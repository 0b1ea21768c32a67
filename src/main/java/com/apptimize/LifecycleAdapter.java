package com.apptimize;

import android.app.Activity;

class LifecycleAdapter implements LifecycleListener {
    final ActivityMonitor owner;

    private LifecycleAdapter(ActivityMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        ActivityMonitor.access$200(this.owner, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.owner.handleStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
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
    LifecycleAdapter(ActivityMonitor owner, ActivityMonitorCallback unused) {
        this(owner);
    }
}
