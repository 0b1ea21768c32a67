/*
 * Concrete NameFilterBuilder whose self() returns this, keeping setter chains typed as
 * FlagFilterBuilder.
 */
package com.apptimize;

class FlagFilterBuilder extends NameFilterBuilder<FlagFilterBuilder> {

    protected FlagFilterBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    protected FlagFilterBuilder self() {
        return this;
    }
}
