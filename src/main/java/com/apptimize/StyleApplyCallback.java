/*
 * Activity callback that applies the styles held by its StyleUpdateCallback to the tracker's style
 * set and notifies every tracked view, but only while that set's version still equals the version
 * captured with the styles.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleApplyCallback extends ActivityCallback {

    final StyleUpdateCallback outer;

    StyleApplyCallback(StyleUpdateCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity activity) {
        // When ActivityTracker.debugging is set, only the first view is notified.
        boolean stop = ActivityTracker.debugging;
        // Only apply the styles if they still belong to the current style version.
        if(ValueComparator2.equalsNullSafe(this.outer.tracker.styles.getVersion(), outer.styleVersion)) {
            this.outer.tracker.styles.update(this.outer.styles);
            // Each element from getAllViews is cast to StyleObserver and receives the updated
            // style set.
            Iterator iterator = this.outer.tracker.getAllViews().iterator();
            while(iterator.hasNext()) {
               ((StyleObserver)iterator.next()).onStylesChanged(this.outer.tracker.styles);
               if(stop) {
                   break;
               }
            }
        }
    }
}
