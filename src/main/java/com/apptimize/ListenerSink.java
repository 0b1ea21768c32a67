package com.apptimize;

/**
 * Receives what the SDK's method hooks capture; ListenerHolder keeps the sinks.
 */
interface ListenerSink {
}
