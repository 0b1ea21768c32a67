/*
 * Binds the views of one object found under a root view. run picks one of two paths by the
 * tracker's visibility flag for the object, queues either node ancestry or action lists to the
 * config store, and then attaches layout listeners.
 */
package com.apptimize;

import android.view.View;

import java.util.List;

/**
 * Binds the views of a tracked object, or only tells the ConfigStore of its path when its activity isn't tracked.
 */
class BindObjectTask extends Counter {
    final ActivityTracker tracker;
    final Object object;
    final View rootView;
    final Integer virtualId;

    BindObjectTask(ActivityTracker tracker, Object object, View rootView, Integer virtualId) {
        this.tracker = tracker;
        this.object = object;
        this.rootView = rootView;
        this.virtualId = virtualId;
    }

    @Override
    public void run() {
        // Boolean.TRUE.equals treats a missing or null entry as false, so an object never recorded
        // takes the second path.
        if (Boolean.TRUE.equals(tracker.objectVisibility.get(object))) {
            ViewNode node = tracker.getObjectView(object, rootView, virtualId);
            // Visible path: the object's view node is resolved, its ancestry is queued, and
            // listeners attach with that node.
            tracker.configStore.enqueue(node.getAncestry());
            ActivityTracker.attachLayoutListeners(tracker, node, rootView);
            return;
        }
        // Otherwise, the object's action lists are queued and listeners attach with no node.
        List<ActionList> actions = ActivityTracker.getObjectActions(tracker, object, virtualId);
        tracker.configStore.enqueue(actions);
        ActivityTracker.attachLayoutListeners(tracker, null, rootView);
    }
}
