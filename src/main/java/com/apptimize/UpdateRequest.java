package com.apptimize;

/**
 * A piece of work the SDK hands to the main thread or to an executor.
 */
abstract class UpdateRequest implements Runnable {
    static int level = 0;
}
