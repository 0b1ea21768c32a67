/*
 * Activity callback that, for each activity it receives, calls ImageListener.rescan with the owner
 * of its ImageListenerTask and that activity.
 */
package com.apptimize;

import android.app.Activity;

class DelegatingActivityCallback extends ActivityCallback {
    final ImageListenerTask outer;

    DelegatingActivityCallback(ImageListenerTask outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity activity) {
        ImageListener.rescan(this.outer.owner, activity);
    }
}
