package com.apptimize;

/**
 * Collects a name and builds a NamePayload from the builder; the name stays null until setName is
 * called.
 */
public  abstract  class NameFilterBuilder<T extends NameFilterBuilder<T>> extends PayloadBuilder<T, NamePayload> {

    private String name;

    public NameFilterBuilder(PayloadTypes types) {
        super(types);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public NamePayload build() {
        return new NamePayload(this);
    }

    /**
     * Static reader for the private name field.
     */
    static String nameOf(NameFilterBuilder builder) {
        return builder.name;
    }
}
