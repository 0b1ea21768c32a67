package com.apptimize;

/**
 * Runs an {@link UpdateRequest} where it was posted.
 */
final class UpdateRequestTask implements Runnable {
    final UpdateRequest request;

    UpdateRequestTask(UpdateRequest request) {
        this.request = request;
    }

    UpdateRequestTask(TaskExecutor executor, UpdateRequest request) {
        // The executor is not stored; this acts the same as the one-argument form.
        this(request);
    }

    @Override
    public void run() {
        request.run();
    }
}
