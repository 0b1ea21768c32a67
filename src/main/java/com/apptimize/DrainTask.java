/*
 * Runnable task that, when run, calls drainQueue on the RequestDispatcher it was built with.
 */
package com.apptimize;

class DrainTask extends Counter {
    final RequestDispatcher dispatcher;

    DrainTask(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.drainQueue();
    }
}
