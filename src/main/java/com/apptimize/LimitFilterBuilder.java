package com.apptimize;

/**
 * Collects an int limit and builds an IntPayload from the builder itself. The limit stays 0 unless
 * setLimit is called.
 */
public  abstract  class LimitFilterBuilder<T extends LimitFilterBuilder<T>> extends PayloadBuilder<T, IntPayload> {

    private int limit;

    public LimitFilterBuilder(PayloadTypes types) {
        super(types);
    }

    public T setLimit(int limit) {
        this.limit = limit;
        return self();
    }

    @Override
    public IntPayload build() {
        return new IntPayload(this);
    }

    /**
     * Static reader for the private limit field.
     */
    static int limitOf(LimitFilterBuilder builder) {
        return builder.limit;
    }
}
