/*
 * An abstract keyed value with a getter and a setter; isTransient returns false unless a subclass
 * overrides it.
 */
package com.apptimize;

public abstract class Setting<T> {

    public abstract T getValue();

    public abstract void setValue(T value);

    public abstract String getKey();

    public boolean isTransient() {
        return false;
    }
}
