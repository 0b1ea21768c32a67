package com.apptimize;

/**
 * A code-block test: baseline() runs for users in no variant, otherwise the public no-argument method named
 * after the user's variant.
 */
public abstract class ApptimizeTest {
    /**
     * Subclasses add one public no-argument method per variant name.
     */
    public abstract void baseline();
}
