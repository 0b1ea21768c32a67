/*
 * Concrete TimeRangeEventBuilder whose self() returns this for typed setter chaining.
 */
package com.apptimize;

public class FlagBuilder extends TimeRangeEventBuilder<FlagBuilder> {

    protected FlagBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    public FlagBuilder self() {
        return this;
    }
}
