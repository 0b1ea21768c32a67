package com.apptimize;

/**
 * Concrete StringValueBuilder whose self() returns this, keeping setter chains typed as
 * StringFilterBuilder.
 */
class StringFilterBuilder extends StringValueBuilder<StringFilterBuilder> {

    protected StringFilterBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    protected StringFilterBuilder self() {
        return this;
    }
}
