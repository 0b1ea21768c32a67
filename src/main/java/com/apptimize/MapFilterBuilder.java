package com.apptimize;

/**
 * Concrete MapFilterBuilderBase whose self() returns this, keeping setter chains typed as
 * MapFilterBuilder.
 */
class MapFilterBuilder extends MapFilterBuilderBase<MapFilterBuilder> {

    protected MapFilterBuilder(PayloadTypes types) {
        super(types);
    }

    @Override
    protected MapFilterBuilder self() {
        return this;
    }
}
