package com.apptimize;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A static class for logging from the Apptimize library.
 */
public class Logger {

    /**
     * Set the log level.
     * This is independent of any {@link com.apptimize.Apptimize.LogMonitor} set with {@link #setMonitor(com.apptimize.Apptimize.LogMonitor, boolean)}
     * Unless {@link BuildFlags#icInstrument} is set, anything below this level won't be written to the
     * device log or passed to the monitor.
     * @param level log level to set
     */
    public static void setMinLevel(ApptimizeOptions.LogLevel level) {
        // doesn't affect what's passed to LogRecorder
        minLevel = level;
    }

    /**
     * Pass logs to a LogMonitor.
     * The Apptimize Android SDK provides its own log messages to the log monitor. You can also
     * override the default logging behavior of the Apptimize SDK by passing true for the {@code enable}
     * parameter.
     *
     * @param monitor The log monitor, or null to stop using it.
     * @param enable  true to override default logging, false to add to it. Ignored if monitor is null.
     */
    public static void setMonitor(Apptimize.LogMonitor monitor, boolean enable) {
        monitorRef.set(monitor);
        monitorPassthrough = (enable && monitor != null) ? true : false;
    }

    public static boolean forceLog = false;
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    private static AtomicReference<Apptimize.LogMonitor> monitorRef = new AtomicReference<Apptimize.LogMonitor>(null);
    private static boolean monitorPassthrough = false;

    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // Reverses the XOR mask applied to the stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Recursively trim the stack traces to their first element
     * @param throwable the throwable to sanitize
     * @return A copy of the throwable with trimmed stack traces
     */
    private static Throwable sanitizeThrowable(final Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable cause = sanitizeThrowable(throwable.getCause());
        Throwable sanitized = new Throwable(throwable.getMessage(), cause);
        if (throwable.getStackTrace().length == 0) {
            sanitized.setStackTrace(new StackTraceElement[]{});
        } else {
            // Create a copy of the first line of the stack trace
            sanitized.setStackTrace(new StackTraceElement[]{throwable.getStackTrace()[0]});
        }
        return sanitized;
    }

    /**
     * Returns a stack trace String from a throwable
     * This is a wrapper for {@link Log#getStackTraceString(Throwable)}.
     *
     * @param throwable The throwable you would like to get a stack trace from
     * @return The stack trace
     */
    public static String stackTraceOf(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    /**
     * Log a message at the given level
     *
     * @param force log even when {@link BuildFlags#icInstrument} is off, under a fixed tag
     * @param tag   log tag
     * @param msg   message Object
     */
    private static void logInternal(ApptimizeOptions.LogLevel level, boolean force, boolean localOnly, String tag, String msg) {
        if (!BuildFlags.icInstrument) {
            if (force) {
                tag = lookupStrings[5];
            } else {
                return;
            }
        }

        if (!localOnly) {
            LogRecorder.record(level.getTag(), tag, msg, null);
        }

        if (BuildFlags.icInstrument || !(minLevel.ordinal() > level.ordinal())) {
            if (dispatchToMonitor(level, tag, msg, null)) {
                return;
            }
            switch (level) {
                case VERBOSE:
                    Log.v(tag, lookupStrings[4] + msg);
                    break;
                case DEBUG:
                    Log.d(tag, lookupStrings[1] + msg);
                    break;
                case INFO:
                    Log.i(tag, lookupStrings[2] + msg);
                    break;
                case WARNING:
                    Log.w(tag, lookupStrings[3] + msg);
                    break;
                case ERROR:
                    Log.e(tag, lookupStrings[0] + msg);
                    break;
            }
        }
    }

    private static void logInternalThrowable(ApptimizeOptions.LogLevel level, boolean force, boolean localOnly, String tag, String msg, Throwable throwable) {
        if (!BuildFlags.icInstrument) {
            if (force) {
                tag = lookupStrings[6];
            } else {
                return;
            }
        }

        if (MethodHooks.isDispatching() && !BuildFlags.icInstrument) {
            throwable = sanitizeThrowable(throwable);
        }

        if (!localOnly) {
            LogRecorder.record(level.getTag(), tag, msg, throwable);
        }

        if (BuildFlags.icInstrument || !(minLevel.ordinal() > level.ordinal())) {
            if (dispatchToMonitor(level, tag, msg, throwable)) {
                return;
            }
            switch (level) {
                case VERBOSE:
                    Log.v(tag, lookupStrings[11] + msg, throwable);
                    break;
                case DEBUG:
                    Log.d(tag, lookupStrings[9] + msg, throwable);
                    break;
                case INFO:
                    Log.i(tag, lookupStrings[8] + msg, throwable);
                    break;
                case WARNING:
                    Log.w(tag, lookupStrings[7] + msg, throwable);
                    break;
                case ERROR:
                    Log.e(tag, lookupStrings[10] + msg, throwable);
                    break;
            }
        }
    }

    private static boolean dispatchToMonitor(ApptimizeOptions.LogLevel level, String tag, String msg, Throwable throwable) {
        Apptimize.LogMonitor monitor = monitorRef.get();
        if (monitor == null) {
            return false;
        }
        monitor.log(level, tag, msg, throwable);
        return monitorPassthrough;
    }

    /**
     * Log VERBOSE
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logVerbose(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, msg);
    }

    /**
     * Log DEBUG
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logDebug(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg);
    }

    /**
     * Log DEBUG
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logDebugThrowable(String tag, String msg, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg, throwable);
    }

    /**
     * Log INFO
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logInfo(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg);
    }

    /**
     * Log INFO
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logInfoThrowable(String tag, String msg, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg, throwable);
    }

    /**
     * Log WARNING
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logWarning(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg);
    }

    /**
     * Log ERROR
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logError(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg);
    }

    /**
     * Log ERROR
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logErrorThrowable(String tag, String msg, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg, throwable);
    }

    /**
     * Log WARNING
     *
     * @param tag        log tag
     * @param throwables message throwables
     */
    public static void logWarningThrowable(String tag, String msg, Throwable throwables) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg, throwables);
    }

    /**
     * Log VERBOSE into device log
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logVerboseForced(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, msg);
    }

    /**
     * Log DEBUG into device log
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logDebugForced(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, msg);
    }

    /**
     * Log INFO into device log
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logInfoForced(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg);
    }

    /**
     * Log INFO into device log
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logInfoForcedThrowable(String tag, String msg, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg, throwable);
    }

    /**
     * Log WARNING into device log
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logWarningForced(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg);
    }

    /**
     * Log ERROR into device log
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logErrorForced(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg);
    }

    /**
     * Log ERROR into device log
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logErrorForcedThrowable(String tag, String msg, Throwable throwables) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg, throwables);
    }

    /**
     * Log WARNING into device log
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logWarningForcedThrowable(String tag, String msg, Throwable throwables) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg, throwables);
    }

    /**
     * Log DEBUG without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logDebugLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg);
    }

    /**
     * Log DEBUG without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logDebugLocalThrowable(String tag, String msg, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg, throwable);
    }

    /**
     * Log INFO without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logInfoLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg);
    }

    /**
     * Log INFO without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logInfoLocalThrowable(String tag, String msg, Throwable throwable) {
        logInternalThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg, throwable);
    }

    /**
     * Log WARNING without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logWarningLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg);
    }

    /**
     * Log ERROR without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logErrorLocalThrowable(String tag, String msg, Throwable throwables) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg, throwables);
    }

    /**
     * Log ERROR without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logErrorLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg);
    }

    /**
     * Log WARNING without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logWarningLocalThrowable(String tag, String msg, Throwable throwables) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg, throwables);
    }

    /**
     * Log VERBOSE into device log without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logVerboseForcedLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, msg);
    }

    /**
     * Log DEBUG into device log without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logDebugForcedLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, msg);
    }

    /**
     * Log INFO into device log without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message String
     */
    public static void logInfoForcedLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, true, tag, msg);
    }

    /**
     * Log WARNING into device log without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logWarningForcedLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg);
    }

    /**
     * Log ERROR into device log without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logErrorForcedLocal(String tag, String msg) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg);
    }

    /**
     * Log ERROR into device log without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logErrorForcedLocalThrowable(String tag, String msg, Throwable throwables) {
        logInternalThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg, throwables);
    }

    /**
     * Log WARNING into device log without passing it to {@link LogRecorder}
     *
     * @param tag log tag
     * @param msg message throwables
     */
    public static void logWarningForcedLocalThrowable(String tag, String msg, Throwable throwables) {
        logInternalThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg, throwables);
    }
}
