package com.apptimize;

import android.app.Activity;

class DelegatingActivityCallback extends ActivityCallback {
    final ImageListenerTask outer;

    DelegatingActivityCallback(ImageListenerTask outer) {
        this.outer = outer;
    }

    @Override
    public void onActivity(Activity activity) {
        ImageListener.access$000(this.outer.owner, activity);
    }
}
