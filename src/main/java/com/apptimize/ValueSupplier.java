/*
 * Generic interface with one method that takes no arguments and returns a value of type E.
 */
package com.apptimize;

public interface ValueSupplier<E>
{
    public abstract E get();
}
