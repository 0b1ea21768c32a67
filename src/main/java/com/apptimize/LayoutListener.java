/*
 * On every global layout pass of the view tree it is attached to, it asks the tracker's scanner to
 * scan again.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener
{

    LayoutListener(ActivityTracker tracker)
    {
        this.tracker = tracker;
    }

    public void onGlobalLayout()
    {
        tracker.scanner.scan();
    }

    final ActivityTracker tracker;
}
