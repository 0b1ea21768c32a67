package com.apptimize;

/**
 * Collects a single string value and builds a StringPayload from the builder itself. The value
 * stays null until setValue is called.
 */
public  abstract  class StringValueBuilder<T extends StringValueBuilder<T>> extends PayloadBuilder<T, StringPayload> {

    private String value;

    public StringValueBuilder(PayloadTypes types) {
        super(types);
    }

    public T setValue(String value) {
        this.value = value;
        return self();
    }

    @Override
    public StringPayload build() {
        return new StringPayload(this);
    }

    /**
     * Static reader for the private value field.
     */
    static String valueOf(StringValueBuilder builder) {
        return builder.value;
    }
}
