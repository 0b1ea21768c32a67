package com.apptimize;

/**
 * Hands a scan to the action queue, to run with the current activity.
 */
class ImageListenerTask extends Counter {
    final ImageListener owner;

    ImageListenerTask(ImageListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The scan itself runs later, from the action queue, not on this thread.
        owner.actionQueue.post(new DelegatingActivityCallback(this));
    }
}
