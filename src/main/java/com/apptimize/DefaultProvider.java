package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs the getters' work on the SDK worker and waits for it, so it is done when execute returns.
 */
class DefaultProvider implements Provider {
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Blocks the calling thread until the command has run on the worker.
            Apptimize.H.getRuntime().runAndWait(command);
        }
    };

    @Override
    public Executor getExecutor() {
        return executor;
    }
}
