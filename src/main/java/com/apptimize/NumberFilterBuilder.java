package com.apptimize;

/**
 * Concrete ListFilterBuilder whose self() returns this, keeping setter chains typed as
 * NumberFilterBuilder.
 */
class NumberFilterBuilder extends ListFilterBuilder<NumberFilterBuilder> {

    protected NumberFilterBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    protected NumberFilterBuilder self() {
        return this;
    }
}
