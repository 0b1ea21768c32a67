package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map capped at a fixed number of entries; once the cap is exceeded, the eldest entry is removed.
 *
 * @param <K> The key type
 * @param <V> The value type
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    public LruCache(final int size) {
        super(size);
        this.maxSize = size;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest) {
        return size() > maxSize;
    }
}
