package com.apptimize;

/**
 * Concrete LongFilterBuilder whose self() returns this, keeping setter chains typed as
 * LongRangeBuilder.
 */
class LongRangeBuilder extends LongFilterBuilder<LongRangeBuilder> {

    protected LongRangeBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    protected LongRangeBuilder self() {
        return this;
    }
}
