/*
 * Base for activity callbacks: each instance gets an identifier from TraceLogger.callerName(this)
 * when it is built.
 */
package com.apptimize;

public abstract class ActivityCallback implements ActivityListener {

    String identifier = TraceLogger.callerName(this);

    public String getIdentifier() {
        return this.identifier;
    }
}
