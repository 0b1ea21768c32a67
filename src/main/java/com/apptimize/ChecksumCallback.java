package com.apptimize;

/**
 * Reports a call whose checksum differs between the process that sent it and this one.
 */
final class ChecksumCallback implements Runnable {
    private static final String LOG_TAG = ChecksumCallback.class.getSimpleName();

    final ChecksumCompareTask task;

    ChecksumCallback(ChecksumCompareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Equal checksums mean both processes agree; nothing is logged or reported.
        if (task.msgChecksum == task.myChecksum) {
            return;
        }
        Logger.logWarning(LOG_TAG, task.name + " " + task.msgChecksum + " " + task.myChecksum);
        // Reported as SYNC_ERROR with the call's name.
        task.router.reporter.dispatch(EventType.SYNC_ERROR, task.name);
    }
}
