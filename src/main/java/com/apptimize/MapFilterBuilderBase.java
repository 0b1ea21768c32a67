package com.apptimize;

import java.util.Map;

/**
 * Collects a string key and a parameter map and builds a KeyMapPayload from the builder itself.
 * Both stay null until set, and the map reference is stored as given, so later changes to it by
 * the caller show through.
 */
public  abstract  class MapFilterBuilderBase<T extends MapFilterBuilderBase<T>> extends PayloadBuilder<T, KeyMapPayload> {

    private String key;
    private Map<String, Object> params;

    public MapFilterBuilderBase(PayloadTypes types) {
        super(types);
    }

    public T setKey(String key) {
        this.key = key;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public KeyMapPayload build() {
        return new KeyMapPayload(this);
    }

    /**
     * Static readers expose the private key and params fields.
     */
    static String keyOf(MapFilterBuilderBase builder) {
        return builder.key;
    }

    static Map paramsOf(MapFilterBuilderBase builder) {
        return builder.params;
    }
}
