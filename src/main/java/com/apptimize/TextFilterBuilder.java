package com.apptimize;

/**
 * Concrete LimitFilterBuilder whose self() returns this, keeping setter chains typed as
 * TextFilterBuilder.
 */
class TextFilterBuilder extends LimitFilterBuilder<TextFilterBuilder> {

    protected TextFilterBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    protected TextFilterBuilder self() {
        return this;
    }
}
