package com.apptimize;

public abstract class ActivityCallback implements Identifiable {

    String identifier = IdGenerator.callerName(this);

    public String getIdentifier() {
        return this.identifier;
    }
}
