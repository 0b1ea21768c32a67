/*
 * Forwards each of the seven activity lifecycle callbacks it overrides to the LifecycleListener
 * objects held in a shared ListenerHolder, calling them in the order that the holder's collection
 * iterates. The dispatcher keeps no state of its own beyond that holder, and it reads
 * holder.listeners again on every callback, so it always uses whatever collection the holder has
 * at that moment. Only the Activity is passed on: the Bundle arguments of the create and
 * save-state callbacks are not forwarded.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityDispatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Private, so outside code uses the two-argument constructor below; both constructors store
     * the same holder.
     */
    private ActivityDispatcher(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        final boolean breakLoops = Flags.debugEnabled;
        // Elements come from a raw Iterator and are cast, so any element that is not a
        // LifecycleListener makes this callback throw ClassCastException.
        for (Iterator iterator = holder.listeners.iterator(); iterator.hasNext(); ) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onActivityCreated(activity);
            if (breakLoops) break ;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final boolean breakLoops = Flags.debugEnabled;
        for (Iterator iterator = holder.listeners.iterator(); iterator.hasNext(); ) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onActivityStarted(activity);
            if (breakLoops) break ;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        final boolean breakLoops = Flags.debugEnabled;
        for (Iterator iterator = holder.listeners.iterator(); iterator.hasNext(); ) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onActivityResumed(activity);
            if (breakLoops) break ;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        final boolean breakLoops = Flags.debugEnabled;
        for (Iterator iterator = holder.listeners.iterator(); iterator.hasNext(); ) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onActivityPaused(activity);
            if (breakLoops) break ;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        final boolean breakLoops = Flags.debugEnabled;
        for (Iterator iterator = holder.listeners.iterator(); iterator.hasNext(); ) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onActivityStopped(activity);
            if (breakLoops) break ;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        final boolean breakLoops = Flags.debugEnabled;
        for (Iterator iterator = holder.listeners.iterator(); iterator.hasNext(); ) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            // The outState Bundle is not passed on, so listeners cannot write into the saved state
            // through this path.
            listener.onActivitySaveInstanceState(activity);
            if (breakLoops) break ;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        final boolean breakLoops = Flags.debugEnabled;
        for (Iterator iterator = holder.listeners.iterator(); iterator.hasNext(); ) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onActivityDestroyed(activity);
            if (breakLoops) break ;
        }
    }

    /**
     * Set once at construction and read by every callback.
     */
    final ListenerHolder holder;

    /**
     * The second argument is ignored; this constructor only delegates to the private one.
     */
    ActivityDispatcher(ListenerHolder holder, Object unused) {
        this(holder);
    }
}
