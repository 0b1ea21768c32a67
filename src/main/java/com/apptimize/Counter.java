package com.apptimize;

/**
 * A task run on one of the SDK's threads.
 */
abstract class Counter implements Runnable {
    static int count = 0;

    @Override
    public abstract void run();

    String getName() {
        // An anonymous subclass gives an empty name.
        return getClass().getSimpleName();
    }
}
