/*
 * Callback that, when invoked, removes its captured Result from the listeners held by the given
 * Flags.
 */
package com.apptimize;

class ResultRemover implements Callback2 {
  final Flags flags;

  final Result result;

  ResultRemover(Flags flags, Result result) {
    this.flags = flags;
    this.result = result;
  }

  @Override
  public void removeResult() {
    flags.listeners.remove(result);
  }
}
