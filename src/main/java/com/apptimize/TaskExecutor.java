package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Submits the work for an {@link UpdateRequest} to the given executor.
 */
public class TaskExecutor {

    static final String logTag =  TaskExecutor.class.getSimpleName();
    private final ExecutorService executor;

    public TaskExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(UpdateRequest updateRequest) {
        executor.submit(new UpdateRequestTask(this, updateRequest));
    }
}
