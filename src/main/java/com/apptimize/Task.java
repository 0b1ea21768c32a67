package com.apptimize;

/**
 * A callback that runs once its work is done, or is cancelled.
 */
abstract class Task implements Runnable {
    @Override
    public abstract void run();

    public abstract void cancel();
}
