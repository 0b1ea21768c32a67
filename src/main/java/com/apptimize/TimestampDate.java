package com.apptimize;

import java.util.Date;

/**
 * A Date made from a millisecond timestamp.
 */
final class TimestampDate extends Date {
    TimestampDate(Long millis, Object unused) {
        // Unboxing: a null millis throws NullPointerException. The second argument is ignored.
        super(millis);
    }
}
