/*
 * Formats and parses timestamps in one fixed UTC pattern with milliseconds. A null date formats to
 * null, and text that fails to parse is logged and yields null.
 */
package com.apptimize;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates (UTC, milliseconds) as the SDK stores them.
 */
final class DateUtil {
    private static final String LOG_TAG = DateUtil.class.getSimpleName();
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateUtil() {
    }

    /**
     * A new SimpleDateFormat is built for each call, because instances of that class are not
     * thread-safe and must not be shared across threads.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatISO8601Date(Date date) {
        // A null date gives null instead of reaching the formatter.
        return date == null ? null : format().format(date);
    }

    static Date parseISO8601Date(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            // Text that does not match the pattern is logged with its exception and returns null
            // instead of throwing.
            Logger.logWarningThrowable(LOG_TAG, text, e);
            return null;
        }
    }
}
