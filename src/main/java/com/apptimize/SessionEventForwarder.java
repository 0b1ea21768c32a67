/*
 * Sends listener callbacks on to ActivityTracker. Failure, queue, flush and sync callbacks, and
 * the clearing step of onClear, go to its scanner; config updates and sent events are wrapped as
 * tasks and posted to its dispatcher; error details go to its image loader. onStateChanged and
 * onClear ask the tracker to flush pending work.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Forwards {@link JsonEventListener} callbacks to the {@link ActivityTracker}.
 */
class SessionEventForwarder implements JsonEventListener {
    final ActivityTracker activityTracker;

    SessionEventForwarder(ActivityTracker activityTracker) {
        this.activityTracker = activityTracker;
    }

    @Override
    public void onEventFailed(JSONObject appProperties) {
        // Only this callback passes its JSON argument to the scanner; handleQueued is called
        // without one.
        activityTracker.scanner.handleFailure(appProperties);
    }

    @Override
    public void onEventQueued(JSONObject event) {
        activityTracker.scanner.handleQueued();
    }

    @Override
    public void onFlush() {
        activityTracker.scanner.flush();
    }

    @Override
    public void onConfigUpdated(JSONObject event) {
        activityTracker.dispatcher.post(new WysiwygDataCallback(this, event));
    }

    @Override
    public void onStateChanged(JSONObject event) {
        activityTracker.flushPending();
    }

    @Override
    public void onEventSent(JSONObject event) {
        activityTracker.dispatcher.post(new UploadTask(this, event));
    }

    @Override
    public void onErrorDetail(JSONObject event) {
        activityTracker.imageLoader.loadFromJson(event);
    }

    @Override
    public void sync() {
        activityTracker.scanner.scan();
    }

    @Override
    public void onClear() {
        // Pending work is flushed before the scanner is cleared.
        activityTracker.flushPending();
        activityTracker.scanner.clear();
    }
}
