/*
 * Static, process-wide event log that appends JSON records to a file in the app's files directory.
 * init stores the collaborators and starts a heartbeat timer, and enable turns recording on. Every
 * log method builds a JSONObject and hands it to writeEntry, which opens the file lazily, splits
 * the pretty-printed JSON into chunks and tags each with the session id and a running sequence
 * number. The logging methods return at once when BuildFlags.eventLoggerEnabled is false or active
 * is unset. close records a last stack entry, clears active and releases the file.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {

    static final String logTag = EventLogger.class.getSimpleName();

    /**
     * These collaborators are set by init and are null until then; writeEntry drops entries while
     * context is null.
     */
    private static SdkContext config = null;
    private static Context context = null;
    private static ConfigStore configStore = null;
    private static ActivityTracker activityTracker = null;

    /**
     * Gate for all recording: set by enable and cleared by close.
     */
    static boolean active = false;
    /**
     * Checked by sendSnapshot so that session details are logged only until this is set.
     */
    private static boolean sessionStarted = false;
    static long counter = 0;
    private static Timer timer = null;
    /**
     * Opened lazily by writeEntry and nulled by close, so the next entry reopens the file.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Per-line counter written into each output line; it advances once per chunk rather than once
     * per entry, and close does not reset it.
     */
    private static int sequence = 0;
    /**
     * Read from the session when the file is opened and placed in every line's tag.
     */
    private static int sessionId = 0;

    public static void init(SdkContext config, Context context, ConfigStore configStore, ActivityTracker activityTracker) {
        if (!BuildFlags.eventLoggerEnabled) {
            return;
        }

        EventLogger.config = config;
        EventLogger.context = context;
        EventLogger.configStore = configStore;
        EventLogger.activityTracker = activityTracker;

        // The timer is created only once, so repeated init calls refresh the collaborators without
        // scheduling a second heartbeat; HeartbeatTask first runs after one second and then every
        // second.
        if (EventLogger.timer == null) {
            EventLogger.timer = new Timer();
            EventLogger.timer.schedule(new HeartbeatTask(), 1000, 1000);
        }
    }

    public static void enable() {
        EventLogger.active = true;
    }

    public static void close() {
        // This is logged before active is cleared, because logStack writes nothing once active is
        // false.
        logStack(strings[23]);
        EventLogger.active = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {

            } finally {
                // Cleared even when close fails, so a later writeEntry opens a fresh writer and
                // rereads the session id.
                writer = null;
            }
        }
    }

    public static void resetCounter() {
        counter = 0;
    }

    public static void sendSnapshot() {
        if (!BuildFlags.eventLoggerEnabled) {
            return;
        }

        if (!EventLogger.active) {
            return;
        }

        Log.i(EventLogger.logTag, strings[26]);

        // Session details are written only until one write succeeds; a JSONException leaves
        // sessionStarted false, so the next snapshot tries again.
        if (!sessionStarted) {
            SessionDetails config = configStore.getSessionDetails();
            if (config != null) {
                try {
                    log(strings[24], config.toJson());
                    sessionStarted = true;
                } catch (JSONException e) {

                }
            }
        }
        ConfigSnapshot snapshot = configStore.getConfigSnapshot();

        if (snapshot != null) {
            log(strings[25], snapshot.getExperiments());
        }

        // Needs init to have supplied activityTracker and configStore, because both are
        // dereferenced here without null checks.
        activityTracker.getBridge().sync();
    }

    public static void log(String tag, Object obj) {
        logValues(tag, obj, null, null);
    }

    public static void logValues(String tag, Object obj, Object obj1, Object[] objs) {

        if (!BuildFlags.eventLoggerEnabled) {
            return;
        }
        if (!active) {
            return;
        }
        String str = "";
        // A null value is logged as a fixed placeholder string rather than skipped.
        if (obj == null) {
            str = strings[10];
        } else {
            str = obj.toString();
        }

        // Entries whose text contains either of two filter strings are dropped entirely.
        if (str.contains(strings[11]) || str.contains(strings[9])) {
            return;
        }
        try {
            JSONObject data = new JSONObject()
                    .put(tag, str);

            if (obj1 != null) {
                data.put("", obj1.toString());
            }
            if (objs != null) {
                // Null elements are skipped, but the rest keep their original index in the key:
                // {a, null, c} writes entries for indices 0 and 2 only.
                for (int i = 0; i < objs.length; i++) {
                    if (objs[i] != null) {
                        data.put("" + i, objs[i].toString());
                    }
                }

            }
            writeEntry("", data);
        } catch (JSONException err) {
            // We failed...
            writeEntry("", new JSONObject());
        }

    }

    public static void logWithStack(String tag, Object obj) {
        logWithStackValues(tag, obj, null, null);
    }

    public static void logWithStackValues(String tag, Object obj, Object obj1, Object[] objs) {

        if (!BuildFlags.eventLoggerEnabled) {
            return;
        }

        if (!active) {
            return;
        }
        String str = "";
        if (obj == null) {
            str = strings[7];
        } else {
            str = obj.toString();
        }

        if (str.contains(strings[5]) || str.contains(strings[6])) {
            return;
        }
        try {
            // Works like logValues but also attaches the calling thread's current stack trace as
            // one text field.
            JSONObject data = new JSONObject()
                    .put(tag, str)
                    .put(strings[8], Arrays.toString(Thread.currentThread().getStackTrace()));

            if (obj1 != null) {
                data.put("", obj1.toString());
            }
            if (objs != null) {
                for (int i = 0; i < objs.length; i++) {
                    if (objs[i] != null) {
                        data.put("" + i, objs[i].toString());
                    }
                }

            }
            writeEntry("", data);
        } catch (JSONException err) {
            // We failed...
            writeEntry("", new JSONObject());
        }

    }

    public static void logStack(String msg) {
        if (!BuildFlags.eventLoggerEnabled) {
            return;
        }

        if (!active) {
            return;
        }

        try {
            // Records a message with the current stack trace; close uses this to mark shutdown,
            // and writeEntry uses it to mark a newly opened file.
            final JSONObject data = new JSONObject()
                    .put(strings[3], msg)
                    .put(strings[4], Arrays.toString(Thread.currentThread().getStackTrace()));
            writeEntry("", data);
        } catch (final JSONException e) {
            // We failed...
            writeEntry("", new JSONObject());
        }

    }

    public static void logList(String msg, List<PathStep> list) {
        if (!BuildFlags.eventLoggerEnabled) {
            return;
        }

        if (!active) {
            return;
        }

        try {
            final JSONArray array = new JSONArray();
            // Each PathStep contributes its own toJson form; a null list throws
            // NullPointerException before anything is written.
            for (final PathStep s: list) {
                array.put(s.toJson());
            }
            final JSONObject data = new JSONObject()
                    .put(strings[0], msg)
                    .put(strings[1], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(strings[2], array);

            writeEntry("", data);

        } catch (final JSONException e) {
            // We failed...
            writeEntry("", new JSONObject());
        }

    }


    /**
     * Synchronized so that lines and sequence numbers from concurrent writeEntry calls never
     * interleave; the nested logStack call below re-enters on the same thread, which Java monitors
     * allow.
     */
    public static synchronized void writeEntry(String prefix, JSONObject data) {
        if (!BuildFlags.eventLoggerEnabled) {
            return;
        }

        if (!active) {
            return;
        }
        if (context == null) {
            return;
        }
        String tag = "" + prefix + EventLogger.sessionId + "" + EventLogger.sequence + "";
        // The file is opened on the first entry after enable or after close.
        if (writer == null) {
            try {
                Logger.logInfoLocal(logTag, strings[20] + context.getFilesDir().getAbsolutePath());
                final File f = new File(context.getFilesDir().getAbsolutePath(), strings[19]);
                // The file is opened in append mode, so earlier lines stay in it. If opening fails
                // before the writer is assigned, the failure is logged, writer stays null and this
                // entry is dropped.
                writer = new OutputStreamWriter(new FileOutputStream(f, true), strings[16]);
                System.out.println(strings[14] + writer + strings[13] + f);

                // The id is read before the header entry below so that header carries it; because
                // writer is already set, if this read throws, the entry is still written under the
                // previous id.
                EventLogger.sessionId = config.getSession().getId();
                // This recursive call finds writer set and writes its own lines before the lines
                // of the entry that triggered the open.
                logStack(strings[12] + sessionId);
            } catch (final Exception e) {
                Logger.logInfoLocalThrowable(logTag, strings[22], e);
            }
        }
        if (writer != null) {
            try {
                // toString(4) pretty-prints with four-space indentation, and the split breaks the
                // entry into chunks that are written one per line.
                final String[] chunks = data.toString(4).split(strings[21]);
                for (int i = 0; i < chunks.length; i++) {
                    // Each chunk is tagged with prefix, session id and current sequence, and
                    // sequence rises per chunk: an entry of 5 chunks starting at sequence 10 uses
                    // 10 through 14.
                    final String tagWriter = "" + prefix + EventLogger.sessionId + "" + EventLogger.sequence + strings[17] + chunks[i];
                    EventLogger.sequence += 1;
                    // A failed write is ignored, but its sequence number is still consumed,
                    // leaving a gap.
                    try {
                        if (writer != null) {
                            writer.write(tagWriter + "\n");
                        }
                    } catch (final Exception e) {

                    }
                }
                try {
                    // The writer is flushed once per entry, after all of its lines.
                    writer.flush();
                } catch (final Exception e) {

                }
            } catch (final JSONException e) {
                Logger.logInfoLocalThrowable(logTag, strings[15] + prefix + strings[18] + data, e);
            }
        }
        if (prefix.startsWith("")) {
            sessionStarted = true;
        }
        if (!prefix.startsWith("")) {
            EventLogger.resetCounter();
        }
    }

    private static final String[] strings = decode(new String[] {
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    });

    // Each string is stored XOR-masked with a repeating five-value key.
    private static String[] decode(String[] encoded) {
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 78;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }
}
