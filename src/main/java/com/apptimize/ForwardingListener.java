/*
 * Enrollment listener that passes enrolled events, and unenrolled events with their reason, to
 * static notify methods on its ConfigStore.
 */
package com.apptimize;

class ForwardingListener implements EnrollmentListener {
    final ConfigStore store;

    ForwardingListener(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void onEnrolled(Enrollment enrollment) {
        ConfigStore.notifyEnrolled(this.store, enrollment);
    }

    @Override
    public void onUnenrolled(Enrollment enrollment, Apptimize.UnenrollmentReason reason) {
        ConfigStore.notifyUnenrolled(this.store, enrollment, reason);
    }
}
