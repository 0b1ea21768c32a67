/*
 * Collapses repeated scan requests into one queued task: scan posts an ImageListenerTask only when
 * none is pending, and the task's rescan clears that flag and re-attaches the tracker's styles to
 * the activity's view when the activity is tracked. An update id marks an editor update as
 * running, and ending it triggers a scan.
 */
package com.apptimize;

import android.app.Activity;

import java.net.URI;

import org.json.JSONObject;

/**
 * The tracker's scanner: rescans the current activity's views after a layout or scroll change (and at the end
 * of an editor update), and tells the ImageLoader whether an editor update is running.
 */
class ImageListener {
    private static final String LOG_TAG = ImageListener.class.getSimpleName();

    final ActivityTracker tracker;
    final SessionManager session;
    final SdkSettings settings;
    final ActionQueue actionQueue;
    /**
     * Volatile so that isActive can read it without the lock that scan and clear take.
     */
    private volatile String updateId;
    private boolean scanPending;

    ImageListener(ActivityTracker tracker, SessionManager session, SdkSettings settings, ActionQueue actionQueue) {
        this.tracker = tracker;
        this.session = session;
        this.settings = settings;
        this.actionQueue = actionQueue;
    }

    void beginUpdate(String id) {
        updateId = id;
    }

    void endUpdate() {
        updateId = null;
        scan();
    }

    boolean isActive() {
        return updateId != null;
    }

    void requestImage(URI uri) {
        Logger.logDebug(LOG_TAG, "image " + uri + " requested for update " + updateId);
    }

    void handleJson(JSONObject json) {
        Logger.logDebug(LOG_TAG, "editor data " + json);
    }

    void handleFailure(JSONObject json) {
        Logger.logWarning(LOG_TAG, "editor failure " + json);
    }

    void handleQueued() {
        scan();
    }

    void flush() {
        actionQueue.flush();
    }

    synchronized void clear() {
        updateId = null;
        actionQueue.flushQueue();
    }

    synchronized void scan() {
        if (!scanPending) {
            scanPending = true;
            actionQueue.post(new ImageListenerTask(this));
        }
    }

    /**
     * The flag is cleared before the work, so a scan asked for during this rescan queues a fresh
     * task instead of being lost.
     */
    private void rescan(Activity activity) {
        synchronized (this) {
            scanPending = false;
        }
        if (tracker.isActivityTracked(activity)) {
            tracker.getActivityView(activity).attach(tracker.styles);
        }
    }

    static void rescan(ImageListener listener, Activity activity) {
        listener.rescan(activity);
    }
}
