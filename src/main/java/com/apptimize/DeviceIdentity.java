/*
 * Holds the install's device id, set once through init, plus small static helpers for equality,
 * counting, timing and reading a file's first line.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Small static helpers.
 */
final class DeviceIdentity {
    /**
     * Volatile, so an id set by init on one thread is seen by the others. It is null until init
     * runs.
     */
    private static volatile String deviceId;

    private DeviceIdentity() {
    }

    /** Setup hands in this install's id before anything asks for it. */
    static void init(String id) {
        deviceId = id;
    }

    static String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the value just set, not the previous one.
     */
    static <T> T swap(AtomicReference<T> ref, T value) {
        ref.set(value);
        return value;
    }

    static long timeDelta(long startNanos, long nowNanos) {
        // Plain subtraction, so the result is negative when now is earlier than start.
        return nowNanos - startNanos;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Null-safe: two nulls are equal, and null against a non-null value is not.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Example: countNonNull("a", null, 3) returns 2.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: an IOException with the message "x" gives "IOException: x". A null message appears
     * as "null".
     */
    static String describeException(Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    /**
     * Returns only the first line. It returns null on an IOException, and also for an empty file,
     * where readLine reaches the end at once.
     */
    static String readText(File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
