package com.apptimize;

/**
 * Stand-in for the holder of the native hook libraries (outside code that can't be had): like
 * {@link DefaultHooks}, it holds none.
 */
class Api23Hooks extends DefaultHooks {
}
