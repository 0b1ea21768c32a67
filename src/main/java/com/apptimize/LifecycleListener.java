/*
 * Callbacks for activity lifecycle events, each receiving the affected Activity, from creation
 * through start, resume, pause, stop, state saving and destruction.
 */
package com.apptimize;

import android.app.Activity;

public interface LifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
