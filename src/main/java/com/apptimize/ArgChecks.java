/*
 * Static helpers: a check that arguments can be serialized, a hash-based stamp of a value map, and
 * a reader that drains a stream into a byte array.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Static helpers on arguments and streams.
 */
final class ArgChecks {
    private ArgChecks() {
    }

    /**
     * A null array passes, as do null elements. The first element that is not Serializable throws,
     * with its class name as the message.
     */
    static void validate(Object[] args) {
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            if (arg != null && !(arg instanceof java.io.Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }

    /** A stamp of the values: equal maps give equal stamps. */
    static long timestampOf(Map<String, Object> values) {
        // This is the map's hashCode widened to long, so unequal maps can also share a stamp.
        return values.hashCode();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads in 8 KB chunks until read returns -1. The stream is left open.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
