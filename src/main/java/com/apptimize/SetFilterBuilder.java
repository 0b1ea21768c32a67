package com.apptimize;

/**
 * Concrete SetListFilterBuilder whose self() returns this, keeping setter chains typed as
 * SetFilterBuilder.
 */
class SetFilterBuilder extends SetListFilterBuilder<SetFilterBuilder> {

    protected SetFilterBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    protected SetFilterBuilder self() {
        return this;
    }
}
