package com.apptimize;

/**
 * Posted on the SDK's event bus when the debug hook is invoked.
 */
class DebugHookEvent {
}
